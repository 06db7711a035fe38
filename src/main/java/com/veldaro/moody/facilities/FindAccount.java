/*
 * Returns the name of the first account AccountManager lists with a non-null name, or an empty
 * string when there is none.
 */
package com.veldaro.moody.facilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class FindAccount {
	public static String getAccount(Context context) {
	        AccountManager accountManager = AccountManager.get(context); 
	        Account[] accounts = accountManager.getAccounts(); 
	        String possibleEmail = "";
	        // take the first account that has a name
	        for (Account account : accounts) {
	            possibleEmail = account.name;
	            if(possibleEmail == null) continue;
	            break;
	        }
	        // possibleEmail is null here only when the last account's name was null, e.g. a single
	        // account without a name.
	        if(possibleEmail == null) possibleEmail = "";
	        return possibleEmail;
	 }
}
