/*
 * Stand-in backend: a small working replacement of the app's PHP server (which can't be had), on
 * the JDK's own HTTP server. It serves every endpoint the app's jobs call, keeps accounts,
 * pictures, likes, comments, notifications, abuse reports and memes in memory while it runs, and
 * serves uploaded files back at absolute URLs. Its configuration is the plain data in
 * stubs/backend/ (admins, categories, settings, system notifications, comment faces).
 * Address: System property "funamt.server" (default http://127.0.0.1:18089/), bound to 127.0.0.1.
 * Replies are "status;field;..." or PHP serialize().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class BackendServer {

    static final int PAGE = 10;
    static final Object LOCK = new Object();
    static HttpServer server;
    static String base;
    static File dataDir, fileDir;
    static int seq;

    static final Map<String, User> users = new LinkedHashMap<>();      // uid -> user
    static final Map<String, String> sessions = new HashMap<>();       // PHPSESSID -> uid
    static final List<Pic> pics = new ArrayList<>();                   // oldest first
    static final Map<String, Pic> picByKey = new HashMap<>();
    static final List<Cmt> cmts = new ArrayList<>();
    static final List<Notif> notifs = new ArrayList<>();
    static final List<Report> reports = new ArrayList<>();

    static class User {
        int id, photoSeq; String uid, email = "", pass = "", name = "", first = "", middle = "", last = "",
            gender = "0", birthday = "0000-00-00", mood = "", source = "NATIVE", assoc = "", review = "0";
        boolean admin;
    }
    static class Pic {
        int id, shares; long when; String key, title, mood, category, owner, ownerName, type, full, thumb,
            w = "0", h = "0", vis = "1", hot = "2", trend = "2", meme = "0", memeTitle = "", top = "", bottom = "";
        final LinkedHashSet<String> likes = new LinkedHashSet<>();
    }
    static class Cmt {
        int id; long when; String pic, fromUid, fromName, toUid, toName, msg, replyTo;
        final Map<String, String> votes = new HashMap<>();             // uid -> "1" up / "2" down
    }
    static class Notif {
        int id; String owner, pic, action, lastUid, lastName, update, read;
        final Set<String> actors = new HashSet<>();
    }
    static class Report { int id; String type, reason, picId, cmtId, uid, status = "0", text, time, image; }
    static class Req {
        final Map<String, String> p = new HashMap<>(); byte[] file; String fileName = "", sid, newSid;
        String g(String k) { String v = p.get(k); return v == null ? "" : v; }
    }

    /** Starts the server once per JVM; a port already taken (e.g. by another class loader's copy) is left alone. */
    public static synchronized void ensureStarted() {
        if (server != null) return;
        final Exception[] err = new Exception[1];
        // Started from a daemon thread, so the server's own threads don't keep the JVM alive.
        Thread t = new Thread(() -> { try { start(); } catch (Exception e) { err[0] = e; } });
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (err[0] instanceof BindException) return;
        if (err[0] != null) throw new IllegalStateException("backend failed to start", err[0]);
    }

    /** Runs the server alone until killed. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend listening at " + base + " (data " + dataDir.getAbsolutePath() + ")");
    }

    static void start() throws IOException {
        String b = System.getProperty("funamt.server", "http://127.0.0.1:18089/");
        base = b.endsWith("/") ? b : b + "/";
        int port = URI.create(base).getPort();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port < 0 ? 18089 : port), 50);
        dataDir = new File(System.getProperty("funamt.backend.data", "stubs/backend"));
        fileDir = Files.createTempDirectory("backend-files").toFile();
        ImageIO.setUseCache(false);
        loadAdmins();
        s.createContext("/", ex -> {
            try { handle(ex); } catch (Throwable e) { reply(ex, 500, "-1".getBytes(), "text/plain"); }
        });
        s.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        s.start();
        server = s;
    }

    // ---------------------------------------------------------------- transport

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith(".php")) { serveFile(ex, path); return; }
        Req r = new Req();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, r);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.toLowerCase().startsWith("multipart/")) multipart(body, ct, r);
        else form(new String(body, StandardCharsets.ISO_8859_1), r);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        if (m.find()) r.sid = m.group(1);
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        int code = 200;
        String out;
        synchronized (LOCK) { out = api(name, r); }
        if (out == null) { code = 404; out = "-1"; }
        if (name.equals("upload_file") && !out.startsWith("100")) code = 400;  // the uploader only looks at the HTTP status
        if (r.newSid != null) ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + r.newSid + "; path=/");
        reply(ex, code, out.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    static void reply(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(data); }
    }

    /** files/NAME (uploads), faces/NAME (stubs/backend/faces), .../profile_photo/UID.jpg. */
    static void serveFile(HttpExchange ex, String path) throws IOException {
        String[] seg = path.split("/");
        String n = seg.length > 1 ? seg[seg.length - 1] : "", dir = seg.length > 2 ? seg[seg.length - 2] : "";
        File f = null;
        if (n.matches("[A-Za-z0-9_.-]+") && !n.startsWith(".")) {
            if (dir.equals("files")) f = new File(fileDir, n);
            else if (dir.equals("faces")) f = new File(dataDir, "faces/" + n);
            else if (dir.equals("profile_photo")) f = new File(fileDir, "p_" + n);
        }
        if (f == null || !f.isFile()) { reply(ex, 404, new byte[0], "text/plain"); return; }
        String ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        reply(ex, 200, Files.readAllBytes(f.toPath()), ext.equals("gif") ? "image/gif" : ext.equals("png") ? "image/png" : "image/jpeg");
    }

    static void form(String s, Req r) throws IOException {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            r.p.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts become params, the first part with a filename is the file. */
    static void multipart(byte[] body, String ct, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delim, start), hEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
            if (next < 0 || hEnd < 0 || hEnd > next) break;
            String head = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, hEnd + 4, next);
            Matcher nm = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (fm.find()) { if (r.file == null) { r.file = data; r.fileName = fm.group(1); } }
            else if (nm.find()) r.p.putIfAbsent(nm.group(1), new String(data, StandardCharsets.UTF_8));
            pos = next + 2;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- endpoints

    static String api(String name, Req r) throws IOException {
        switch (name) {
            case "register": {
                String email = r.g("EMAIL").trim();
                if (email.isEmpty() || r.g("PASSWORD").isEmpty()) return "-1";
                if (byEmail(email) != null) return "101";
                User u = newUser(null);
                u.email = clean(email); u.pass = r.g("PASSWORD"); u.name = clean(r.g("NAME"));
                u.first = clean(r.g("FIRST_NAME")); u.middle = clean(r.g("MIDDLE_NAME")); u.last = clean(r.g("LAST_NAME"));
                if (!r.g("GENDER").isEmpty()) u.gender = clean(r.g("GENDER"));
                u.source = r.g("SOURCE").isEmpty() ? "NATIVE" : clean(r.g("SOURCE"));
                u.assoc = clean(r.g("ASSOCIATED_ID"));
                session(r, u);
                return "100;" + u.id + ";" + u.uid;
            }
            case "login": {
                User u = byEmail(r.g("EMAIL").trim());
                if (u == null || u.pass.isEmpty() || !u.pass.equals(r.g("PASSWORD"))) return "201";
                session(r, u);
                return "100;" + u.uid + ";" + u.name + ";" + u.first + ";" + u.middle + ";" + u.last + ";" + u.gender + ";"
                        + u.birthday + ";" + u.mood + ";" + photoUrl(u) + ";" + u.source + ";" + u.assoc + ";" + (u.admin ? "ADMIN" : "USER");
            }
            case "facebook_login": {
                String assoc = clean(r.g("ASSOCIATED_ID"));
                if (assoc.isEmpty()) return "-1";
                User u = null;
                for (User x : users.values()) if (x.source.equals("FACEBOOK") && x.assoc.equals(assoc)) u = x;
                if (u == null) {
                    u = newUser(null);
                    u.source = "FACEBOOK"; u.assoc = assoc; u.email = clean(r.g("EMAIL")); u.name = clean(r.g("NAME"));
                    u.first = clean(r.g("FIRST_NAME")); u.middle = clean(r.g("MIDDLE_NAME")); u.last = clean(r.g("LAST_NAME"));
                    if (!r.g("GENDER").isEmpty()) u.gender = clean(r.g("GENDER"));
                }
                session(r, u);
                return "100;" + u.id + ";" + u.uid;
            }
            case "get_public_profile": {
                User u = users.get(r.g("UID"));
                if (u == null) return "-1";
                return "100;" + u.uid + ";" + u.name + ";" + u.first + ";" + u.middle + ";" + u.last + ";" + u.gender + ";"
                        + u.birthday + ";" + u.mood + ";" + photoUrl(u) + ";" + u.assoc;
            }
            case "get_public_snap": {
                String who = r.g("UID");
                if (users.get(who) == null) return "-1";
                return "100;" + thumbs(newest(p -> pub(p) && p.owner.equals(who))) + ";" + thumbs(newest(p -> pub(p) && p.likes.contains(who)));
            }
            case "update_profile": {
                User u = r.sid == null ? null : users.get(sessions.get(r.sid));
                if (u == null) return "210";
                String k = r.g("KEY"), v = clean(r.g("VALUE"));
                if (k.equals("mood_message")) u.mood = v;
                else if (k.equals("str_name")) u.name = v;
                else if (k.equals("gender")) u.gender = v;
                else if (k.equals("birthday")) u.birthday = v;
                else if (k.equals("profile_picture_status") && r.file != null && r.file.length > 0) {
                    Files.write(new File(fileDir, "p_" + u.uid + ".jpg").toPath(), r.file);
                    u.photoSeq = ++seq; u.review = "0";
                } else return "-1";
                return "100";
            }
            case "upload_file": {
                User u = users.get(r.g("U_ID"));
                if (u == null || r.file == null || r.file.length == 0) return "-1";
                Pic p = new Pic();
                p.id = ++seq; p.when = now(); p.owner = u.uid; p.ownerName = r.p.containsKey("DISTRIBUTER_NAME") ? r.g("DISTRIBUTER_NAME") : u.name;
                p.title = r.g("TITLE"); p.mood = r.g("MOOD_MESSAGE"); p.category = r.g("CATEGORY").isEmpty() ? "not_featured" : r.g("CATEGORY");
                storeImage(p, r.file, r.fileName);
                pics.add(p); picByKey.put(p.key, p);
                return "100;" + p.id + ";" + p.key;
            }
            case "get_pictures": {
                String c = r.g("CATEGORY");
                Predicate<Pic> f = c.equals("HOT") ? p -> p.hot.equals("1") : c.equals("TRENDING") ? p -> p.trend.equals("1")
                        : c.equals("NEWEST") || c.isEmpty() ? p -> true : p -> c.equals(p.category);
                return picList(newest(p -> pub(p) && f.test(p)), r.g("LAST_NUMBER"), r.g("UID"));
            }
            case "get_personal_things": {
                String who = r.g("PERSONAL_UID"), v = r.g("UID"), c = r.g("CATEGORY");
                Predicate<Pic> f = c.equals("UPLOADS") ? p -> p.owner.equals(who) && (pub(p) || who.equals(v))
                        : c.equals("LIKES") ? p -> p.likes.contains(who) && (pub(p) || p.owner.equals(v)) : BackendServer::pub;
                return picList(newest(f), r.g("LAST_NUMBER"), v);
            }
            case "get_single_pictures": {
                Pic p = picByKey.get(r.g("FILENAME"));
                if (p == null || !(pub(p) || p.owner.equals(r.g("UID")) || isAdmin(r.g("UID")))) return "212";
                return list("list", Collections.singletonList(picRow(p, r.g("UID"))));
            }
            case "get_multi_pics": {
                Pic p = picByKey.get(r.g("PICTURE_ID"));
                if (p == null) return "212";
                Map<String, String> m = new LinkedHashMap<>();
                m.put("_id", "" + p.id); m.put("picture_id", p.key); m.put("picture_name", p.key); m.put("i_direct_link", p.full);
                m.put("t_direct_link", p.thumb); m.put("visibility", p.vis); m.put("sponsored_link", "");
                return list("list", Collections.singletonList(m));
            }
            case "do_like": {
                User u = users.get(r.g("U_ID"));
                Pic p = picByKey.get(r.g("PICTURE"));
                if (u == null || p == null) return "-1";
                boolean liked = !p.likes.remove(u.uid);
                if (liked) { p.likes.add(u.uid); notify(p.owner, p, "1", u); }
                return "100;" + p.likes.size() + ";" + cmtCount(p) + ";" + p.shares + ";" + (liked ? "2" : "1");
            }
            case "get_like_people": {
                Pic p = picByKey.get(r.g("PICTURE"));
                if (p == null) return "212";
                List<String> l = new ArrayList<>(p.likes);
                Collections.reverse(l);
                List<Map<String, String>> rows = new ArrayList<>();
                for (String uid : pageN(l, r.g("PAGE"))) {
                    User u = users.get(uid);
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("picture", p.key); m.put("u_id", uid); m.put("str_name", u.name); m.put("mood_message", u.mood); m.put("profile_photo", photoUrl(u));
                    rows.add(m);
                }
                return list("list", rows);
            }
            case "get_comment": {
                String key = r.g("PICTURE"), v = r.g("UID");
                List<Cmt> l = new ArrayList<>();
                for (int i = cmts.size() - 1; i >= 0; i--) if (cmts.get(i).pic.equals(key)) l.add(cmts.get(i));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Cmt c : pageN(l, r.g("PAGE"))) {
                    Map<String, String> m = new LinkedHashMap<>();
                    User from = users.get(c.fromUid);
                    m.put("_id", "" + c.id); m.put("picture", c.pic); m.put("from_name", from == null ? c.fromName : from.name);
                    m.put("from_uid", c.fromUid); m.put("to_name", c.toName); m.put("to_uid", c.toUid); m.put("message", c.msg);
                    m.put("reply_to", c.replyTo); m.put("read", "0"); m.put("_when", "" + c.when);
                    m.put("likes", "" + count(c.votes, "1")); m.put("dislikes", "" + count(c.votes, "2"));
                    m.put("profile_photo", from == null ? "" : photoUrl(from));
                    m.put("like_status", c.votes.containsKey(v) ? c.votes.get(v) : "0");
                    rows.add(m);
                }
                return list("comments", rows);
            }
            case "comment": {
                User u = users.get(r.g("UID"));
                Pic p = picByKey.get(r.g("PICTURE"));
                String msg = r.g("MESSAGE").trim();
                if (u == null || p == null || msg.isEmpty()) return "-1";
                Cmt c = new Cmt();
                c.id = ++seq; c.when = now(); c.pic = p.key; c.fromUid = u.uid; c.fromName = u.name; c.msg = msg;
                c.toUid = r.g("TO_UID"); c.toName = r.g("TO_NAME"); c.replyTo = r.p.containsKey("REPLY_TO") ? r.g("REPLY_TO") : "-1";
                cmts.add(c);
                if (users.containsKey(c.toUid)) notify(c.toUid, p, "3", u);
                if (!p.owner.equals(c.toUid)) notify(p.owner, p, "2", u);
                return "100;" + c.id;
            }
            case "cmt_likes": {
                User u = users.get(r.g("U_ID"));
                String a = r.g("ACTION");
                Cmt c = null;
                for (Cmt x : cmts) if (("" + x.id).equals(r.g("CMT_ID"))) c = x;
                if (u == null || c == null || !(a.equals("LIKE") || a.equals("DISLIKE"))) return "-1";
                c.votes.put(u.uid, a.equals("LIKE") ? "1" : "2");
                return "100;" + count(c.votes, "1") + ";" + count(c.votes, "2");
            }
            case "get_notification": {
                String uid = r.g("UID");
                if (!users.containsKey(uid)) return "102";
                int all = 0, replies = 0;
                for (Notif n : notifs) if (n.owner.equals(uid) && n.read.equals("1")) { all++; if (n.action.equals("3")) replies++; }
                return "100;" + all + ";" + replies;
            }
            case "get_notification_list": {
                String uid = r.g("UID");
                List<Notif> l = new ArrayList<>();
                for (int i = notifs.size() - 1; i >= 0; i--) if (notifs.get(i).owner.equals(uid)) l.add(notifs.get(i));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Notif n : after(l, x -> x.id, r.g("LAST_NUMBER"))) {
                    Pic p = picByKey.get(n.pic);
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("_id", "" + n.id); m.put("u_id", n.owner); m.put("picture", n.pic); m.put("action", n.action);
                    m.put("last_act_uid", n.lastUid); m.put("last_act_name", n.lastName); m.put("total_num", "" + n.actors.size());
                    m.put("last_update", n.update); m.put("read_status", n.read); m.put("image_url", p == null ? "" : p.thumb);
                    rows.add(m);
                }
                return list("list", rows);
            }
            case "set_notify_read_status": {
                String uid = r.sid == null ? null : sessions.get(r.sid);
                if (uid == null) return "210";
                boolean hit = false;
                for (Notif n : notifs) if (n.owner.equals(uid) && ("" + n.id).equals(r.g("NOTIFY_ID"))) { n.read = "2"; hit = true; }
                // A row that got a newer event since it was listed has a new _id; its picture still names it.
                if (!hit) for (Notif n : notifs) if (n.owner.equals(uid) && n.pic.equals(r.g("PICTURE"))) n.read = "2";
                return "100";
            }
            case "get_sys_notification": {
                int last = num(r.g("NOTIFY_ID"));
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] f : config("sys_notifications.txt", 4)) {
                    if (num(f[0]) <= last) continue;
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("_id", f[0]); m.put("notification_message", f[2]); m.put("notification_num", "1");
                    m.put("notification_type", f[1]); m.put("comment", f[3]);
                    rows.add(m);
                }
                return wrap("settings", rows);
            }
            case "get_app_setting": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String line : lines("settings.txt")) {
                    int i = line.indexOf('=');
                    if (i < 0) continue;
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("params", line.substring(0, i).trim()); m.put("param_value", line.substring(i + 1).trim());
                    rows.add(m);
                }
                return wrap("settings", rows);
            }
            case "get_categories": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] f : config("categories.txt", 2)) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("_id", "" + (rows.size() + 1)); m.put("category_name", f[1]); m.put("category_code", f[0]);
                    m.put("where_icon", ""); m.put("icon_name", "");
                    rows.add(m);
                }
                return list("category", rows);
            }
            case "get_face_list": {
                StringBuilder b = new StringBuilder();
                int n = 0;
                for (String[] f : config("faces.txt", 3)) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("_id", "" + (++n)); m.put("face_code", f[0]); m.put("face_url", base + "faces/" + f[1]); m.put("category", f[2]);
                    b.append(s(f[0])).append(row(m));
                }
                return n == 0 ? "212" : "a:" + n + ":{" + b + "}";
            }
            case "report_abuse": {
                Report a = new Report();
                a.id = ++seq; a.type = r.g("TYPE"); a.reason = r.g("REASON"); a.picId = r.g("PICTURE_ID"); a.cmtId = r.g("CMT_ID");
                a.uid = users.containsKey(r.g("UID")) ? r.g("UID") : ""; a.text = r.g("TEXT"); a.time = date();
                if (a.type.isEmpty() || a.reason.isEmpty() || a.picId.isEmpty()) return "-1";
                Pic p = picByKey.get(a.picId);
                User who = users.get(a.picId);
                a.image = a.type.equals("3") ? (who == null ? "" : photoUrl(who)) : p == null ? "" : p.thumb;
                reports.add(a);
                return "100;" + a.id;
            }
            case "get_abuse_reports": {
                String uid = r.g("UID");
                boolean admin = isAdmin(uid), reviewed = r.g("CATEGORY").equals("REVIEWED");
                List<Report> l = new ArrayList<>();
                for (int i = reports.size() - 1; i >= 0; i--) {
                    Report a = reports.get(i);
                    if ((admin || a.uid.equals(uid)) && a.status.equals("0") != reviewed) l.add(a);
                }
                List<Map<String, String>> rows = new ArrayList<>();
                for (Report a : after(l, x -> x.id, r.g("LAST_NUMBER"))) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("_id", "" + a.id); m.put("type", a.type); m.put("reason", a.reason); m.put("picture_id", a.picId);
                    m.put("comment_id", a.cmtId); m.put("u_id", a.uid); m.put("status", a.status); m.put("_text", a.text);
                    m.put("_time", a.time); m.put("image_url", a.image);
                    rows.add(m);
                }
                return list("list", rows);
            }
            case "meme_get_list":
            case "meme_get_gif_list": {
                boolean gif = name.equals("meme_get_gif_list");
                List<Map<String, String>> rows = new ArrayList<>();
                for (Pic p : after(newest(p -> pub(p) && p.meme.equals("1") && (!gif || p.type.equals(".gif"))), x -> x.id, r.g("LAST_NUMBER"))) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("_id", "" + p.id); m.put("picture", p.key); m.put("title", p.memeTitle); m.put("meme_title", p.memeTitle);
                    m.put("top_text", p.top); m.put("bottom_text", p.bottom); m.put("distributer_id", p.owner);
                    m.put("distributer_name", ownerName(p)); m.put("share_count", "" + p.shares); m.put("image_url", p.thumb);
                    m.put("image_url_full", p.full);
                    rows.add(m);
                }
                return list("list", rows);
            }
            default:
        }
        if (!name.startsWith("admin_")) return null;
        String uid = r.g("UID");
        if (!isAdmin(uid) || r.sid == null || !uid.equals(sessions.get(r.sid))) return "-1";  // the caller's own session
        switch (name) {
            case "admin_get_profile_photo": {
                List<User> l = new ArrayList<>();
                for (User u : users.values()) if (u.photoSeq > 0) l.add(u);
                l.sort((a, b) -> b.photoSeq - a.photoSeq);
                List<Map<String, String>> rows = new ArrayList<>();
                for (User u : after(l, x -> x.photoSeq, r.g("LAST_NUMBER"))) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("_id", "" + u.photoSeq); m.put("u_id", u.uid); m.put("str_name", u.name); m.put("review_code", u.review);
                    rows.add(m);
                }
                return rows.isEmpty() ? "312" : list("list", rows);
            }
            case "admin_do_profile_photo_review": {
                User u = users.get(r.g("USER_UID"));
                String code = r.g("REVIEW_CODE");
                if (u == null || u.photoSeq == 0 || !(code.equals("2") || code.equals("3"))) return "-1";
                u.review = code;
                if (code.equals("3")) new File(fileDir, "p_" + u.uid + ".jpg").delete();  // a rejected photo is taken down
                return "100";
            }
            case "admin_get_new_photo":
                return picList(newest(p -> p.vis.equals("1")), r.g("LAST_NUMBER"), uid);
            case "admin_do_photo_review": {
                Pic p = picByKey.get(r.g("PICTURE"));
                if (p == null || r.g("VISIBILITY").isEmpty()) return "-1";
                p.vis = r.g("VISIBILITY"); p.category = r.g("CATEGORY"); p.hot = r.g("IS_HOT"); p.trend = r.g("IS_TRENDING");
                return "100";
            }
            case "admin_get_pictures_from_meme":
                return picList(newest(BackendServer::pub), r.g("LAST_NUMBER"), uid);
            case "admin_do_add_meme": {
                Pic p = picByKey.get(r.g("PICTURE"));
                String a = r.g("ACTION");
                if (p == null || !(a.equals("1") || a.equals("2"))) return "-1";
                p.meme = a;
                if (a.equals("1")) { p.memeTitle = r.g("TITLE"); p.top = r.g("TOP_TEXT"); p.bottom = r.g("BOTTOM_TEXT"); }
                return "100";
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- model helpers

    static User newUser(String uid) {
        User u = new User();
        u.id = ++seq;
        u.uid = uid != null ? uid : UUID.randomUUID().toString().replace("-", "");
        users.put(u.uid, u);
        return u;
    }

    static User byEmail(String email) {
        for (User u : users.values()) if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    static boolean isAdmin(String uid) { User u = users.get(uid); return u != null && u.admin; }

    /** Starts a PHP-style session for u: an id the client sent is kept, else a new one is made. */
    static void session(Req r, User u) {
        r.newSid = r.sid != null && r.sid.matches("[A-Za-z0-9,-]{8,}") ? r.sid : UUID.randomUUID().toString().replace("-", "");
        sessions.put(r.newSid, u.uid);
    }

    /** Admin accounts from admins.txt ("email|password|name"), each with a uid fixed by its email. */
    static void loadAdmins() throws IOException {
        for (String[] f : config("admins.txt", 3)) {
            if (f[0].isEmpty() || byEmail(f[0]) != null) continue;
            User u = newUser(md5(f[0].toLowerCase()));
            u.email = f[0]; u.pass = f[1]; u.name = f[2].isEmpty() ? "admin" : clean(f[2]); u.admin = true;
        }
    }

    static boolean pub(Pic p) { return p.vis.equals("0") || p.vis.equals("2"); }

    static List<Pic> newest(Predicate<Pic> f) {
        List<Pic> l = new ArrayList<>();
        for (int i = pics.size() - 1; i >= 0; i--) if (f.test(pics.get(i))) l.add(pics.get(i));
        return l;
    }

    /** Cursor page: rows with an id below LAST_NUMBER ("0": from the newest), PAGE at most. */
    static <T> List<T> after(List<T> newestFirst, ToIntFunction<T> id, String last) {
        int c = num(last);
        List<T> out = new ArrayList<>();
        for (T t : newestFirst) {
            if (out.size() == PAGE) break;
            if (c <= 0 || id.applyAsInt(t) < c) out.add(t);
        }
        return out;
    }

    /** Numbered page from 1. */
    static <T> List<T> pageN(List<T> l, String page) {
        int from = (Math.max(1, num(page)) - 1) * PAGE;
        return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + PAGE));
    }

    static String picList(List<Pic> l, String last, String viewer) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Pic p : after(l, x -> x.id, last)) rows.add(picRow(p, viewer));
        return list("list", rows);
    }

    static Map<String, String> picRow(Pic p, String viewer) {
        User o = users.get(p.owner);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("_id", "" + p.id); m.put("picture", p.key); m.put("title", p.title); m.put("mood_message", p.mood);
        m.put("feeling", ""); m.put("category", p.category); m.put("category_code", p.category);
        m.put("distributer_uid", p.owner); m.put("distributer_name", ownerName(p));
        m.put("when_distributed", "" + p.when); m.put("cmt_count", "" + cmtCount(p)); m.put("like_count", "" + p.likes.size());
        m.put("view_count", "0"); m.put("share_count", "" + p.shares); m.put("visibility", p.vis); m.put("is_meme", p.meme);
        m.put("i_direct_link", p.full); m.put("t_direct_link", p.thumb); m.put("is_sponsored", "1"); m.put("sponsored_link", "");
        m.put("num_of_pics", "1"); m.put("file_type", p.type); m.put("image_width", p.w); m.put("image_height", p.h);
        m.put("profile_photo", o == null ? "" : photoUrl(o)); m.put("hot", p.hot); m.put("trending", p.trend);
        m.put("_status", p.likes.contains(viewer) ? "2" : "1");
        m.put("meme_title", p.memeTitle); m.put("top_text", p.top); m.put("bottom_text", p.bottom);
        return m;
    }

    static String ownerName(Pic p) { User o = users.get(p.owner); return o == null ? p.ownerName : o.name; }

    static int cmtCount(Pic p) { int n = 0; for (Cmt c : cmts) if (c.pic.equals(p.key)) n++; return n; }

    static int count(Map<String, String> votes, String v) { int n = 0; for (String x : votes.values()) if (x.equals(v)) n++; return n; }

    static String thumbs(List<Pic> l) {
        StringBuilder b = new StringBuilder();
        for (Pic p : l) b.append(b.length() > 0 ? "," : "").append(p.thumb);
        return b.toString();
    }

    /** The owner's notification row for (picture, action) gathers its actors and moves to the top as unread. */
    static void notify(String owner, Pic p, String action, User actor) {
        if (owner == null || owner.equals(actor.uid) || !users.containsKey(owner)) return;
        Notif n = null;
        for (Notif x : notifs) if (x.owner.equals(owner) && x.pic.equals(p.key) && x.action.equals(action)) n = x;
        if (n == null) { n = new Notif(); n.owner = owner; n.pic = p.key; n.action = action; } else notifs.remove(n);
        n.id = ++seq; n.actors.add(actor.uid); n.lastUid = actor.uid; n.lastName = actor.name; n.update = date(); n.read = "1";
        notifs.add(n);
    }

    /** Stable URL of a user's profile photo; served only while the user has one. */
    static String photoUrl(User u) { return base + "profile_photo/" + u.uid + ".jpg"; }

    /** Saves an upload; type, size and thumbnail (a still frame for GIFs) come from the file itself. */
    static void storeImage(Pic p, byte[] data, String fileName) throws IOException {
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : "";
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') ext = ".gif";
        else if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N') ext = ".png";
        else if (data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) ext = ".jpg";
        else if (!Arrays.asList(".jpg", ".jpeg", ".png", ".gif").contains(ext)) ext = ".jpg";
        p.type = ext;
        p.key = p.id + ext;
        Files.write(new File(fileDir, p.key).toPath(), data);
        p.full = p.thumb = base + "files/" + p.key;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) return;
            p.w = "" + img.getWidth(); p.h = "" + img.getHeight();
            int tw = Math.min(320, img.getWidth()), th = Math.max(1, img.getHeight() * tw / img.getWidth());
            BufferedImage t = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = t.createGraphics();
            g.drawImage(img, 0, 0, tw, th, null);
            g.dispose();
            if (ImageIO.write(t, "png", new File(fileDir, "t_" + p.id + ".png"))) p.thumb = base + "files/t_" + p.id + ".png";
        } catch (Throwable e) {
            // Undecodable images keep width/height "0" (the app then measures them) and use the file as thumbnail.
        }
    }

    // ---------------------------------------------------------------- config and formats

    static List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        File f = new File(dataDir, file);
        if (!f.isFile()) return out;
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!l.trim().isEmpty() && !l.trim().startsWith("#")) out.add(l.trim());
        return out;
    }

    /** Lines of "a|b|..." with n fields (missing ones ""). */
    static List<String[]> config(String file, int n) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : lines(file)) {
            String[] f = Arrays.copyOf(l.split("\\|", n), n);
            for (int i = 0; i < n; i++) f[i] = f[i] == null ? "" : f[i].trim();
            out.add(f);
        }
        return out;
    }

    static String s(String v) {
        if (v == null) v = "";
        return "s:" + v.getBytes(StandardCharsets.UTF_8).length + ":\"" + v + "\";";
    }

    static String row(Map<String, String> m) {
        StringBuilder b = new StringBuilder("a:" + m.size() + ":{");
        for (Map.Entry<String, String> e : m.entrySet()) b.append(s(e.getKey())).append(s(e.getValue()));
        return b.append('}').toString();
    }

    /** {key: [rows keyed 0..n-1]} even when empty. */
    static String wrap(String key, List<Map<String, String>> rows) {
        StringBuilder b = new StringBuilder("a:1:{" + s(key) + "a:" + rows.size() + ":{");
        for (int i = 0; i < rows.size(); i++) b.append("i:").append(i).append(';').append(row(rows.get(i)));
        return b.append("}}").toString();
    }

    /** Like wrap, but an empty list is the bare code 212. */
    static String list(String key, List<Map<String, String>> rows) { return rows.isEmpty() ? "212" : wrap(key, rows); }

    /** A field of a ";"-separated reply never holds ";". */
    static String clean(String v) { return v == null ? "" : v.replace(';', ',').replace('\r', ' ').replace('\n', ' ').trim(); }

    static int num(String v) { try { return Integer.parseInt(v.trim()); } catch (Exception e) { return 0; } }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String date() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String md5(String v) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(v.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
