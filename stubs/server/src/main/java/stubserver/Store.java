// Stand-in for the app's storage server (stubs/server), for tests and tries: the state it keeps in memory
// (users, tokens, folders and files, galleries, shortcuts, shares and invites, publish links, zips).
package stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final int READ = 1, WRITE = 2, DELETE = 4, ALL = 7;
    static final String GALLERIES = "Galerien", INVITES = "Meine Einladungen";

    static final class User {
        long id, account, root, galleries, invites, lastLogin;
        String username, email, password, firstname = "", lastname = "", salutation = "", language = "de";
        String accountType = "PRIVATE", pricingType = "FREE", quotaGb = "5";
        long maxQuotaKb = 5000000L;
        int packageId = 1, users = 1;
        boolean newsLetter;
        final List<JsonObject> shortcuts = new ArrayList<>();
        final List<String> mails = new ArrayList<>();
    }

    static final class Node {
        long id, owner, created, modified;
        Long parent;
        String name, mime;
        boolean folder, system, trashed;
        byte[] data;
    }

    static final class Gallery { long id, folder, owner; }

    static final class Share {
        long id, owner, folder;
        Long gallery;
        boolean rw, del;
        String subject, message;
        final Map<Long, String> invites = new LinkedHashMap<>();
    }

    static final class Publish {
        String hash, kind, password, expiration, publishedDate, message;
        long target, owner;
        boolean active, canEdit, passwordEnabled;
    }

    static final class Blob { String name; byte[] data; long owner; boolean pub; }

    static final class Token { long user, expires; boolean refresh; }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final Map<Long, Node> nodes = new LinkedHashMap<>();
    final Map<Long, Gallery> galleries = new LinkedHashMap<>();
    final Map<Long, Share> shares = new LinkedHashMap<>();
    final Map<String, Publish> publishes = new LinkedHashMap<>();
    final Map<Long, Blob> zips = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    long next() { return ++seq; }

    static StubServer.Fail fail(int status, String message) { return new StubServer.Fail(status, message); }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    // users and tokens

    User userByName(String name) {
        for (User u : users.values()) if (u.username.equals(name) || u.email.equalsIgnoreCase(name)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User register(String username, String email, String password, String accountType) {
        if (username == null || username.trim().isEmpty()) throw fail(400, "The user name is missing");
        if (email == null || !email.matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,10}$")) throw fail(400, "The e-mail address is not valid");
        if (password == null || password.isEmpty()) throw fail(400, "The password is missing");
        if (userByName(username) != null) throw fail(409, "The user name is already taken");
        if (userByEmail(email) != null) throw fail(409, "The e-mail address is already registered");
        User u = new User();
        u.id = next();
        u.account = next();
        u.username = username;
        u.email = email;
        u.password = password;
        if ("BUSINESS".equals(accountType)) u.accountType = "BUSINESS";
        users.put(u.id, u);
        Node root = newNode(u.id, null, "Root", true);
        u.root = root.id;
        u.galleries = mkdir(u, root, GALLERIES, true).id;
        u.invites = mkdir(u, root, INVITES, true).id;
        return u;
    }

    String issue(User u, boolean refresh, long seconds) {
        Token t = new Token();
        t.user = u.id;
        t.refresh = refresh;
        t.expires = System.currentTimeMillis() + seconds * 1000;
        String key = randomHex(20);
        tokens.put(key, t);
        return key;
    }

    User byToken(String key, boolean refresh) {
        Token t = key == null ? null : tokens.get(key);
        if (t == null || t.refresh != refresh || t.expires < System.currentTimeMillis()) return null;
        return users.get(t.user);
    }

    void deleteUser(User u) {
        users.remove(u.id);
        tokens.values().removeIf(t -> t.user == u.id);
        nodes.values().removeIf(n -> n.owner == u.id);
        galleries.values().removeIf(g -> g.owner == u.id);
        shares.values().removeIf(s -> s.owner == u.id);
        for (Share s : shares.values()) s.invites.values().removeIf(e -> e.equalsIgnoreCase(u.email));
        shares.values().removeIf(s -> s.invites.isEmpty());
        publishes.values().removeIf(p -> p.owner == u.id);
        zips.values().removeIf(z -> z.owner == u.id);
    }

    long usedKb(User u) {
        long bytes = 0;
        for (Node n : nodes.values()) if (n.owner == u.id && !n.folder) bytes += n.data.length;
        return (bytes + 1023) / 1024;
    }

    void checkQuota(long owner, long addBytes) {
        User u = users.get(owner);
        if (u != null && usedKb(u) + addBytes / 1024 > u.maxQuotaKb) throw fail(412, "The storage is full");
    }

    // folders and files

    private Node newNode(long owner, Node parent, String name, boolean folder) {
        Node n = new Node();
        n.id = next();
        n.owner = owner;
        n.parent = parent == null ? null : parent.id;
        n.name = name;
        n.folder = folder;
        n.created = n.modified = System.currentTimeMillis();
        nodes.put(n.id, n);
        return n;
    }

    Node parent(Node n) { return n.parent == null ? null : nodes.get(n.parent); }

    boolean live(Node n) {
        for (Node a = n; a != null; a = parent(a)) {
            if (a.trashed) return false;
            if (a.parent == null) return true;
        }
        return false;
    }

    boolean within(Node n, Node ancestor) {
        for (Node a = n; a != null; a = parent(a)) if (a.id == ancestor.id) return true;
        return false;
    }

    List<Node> children(Node f) {
        List<Node> out = new ArrayList<>();
        for (Node n : nodes.values()) if (n.parent != null && n.parent == f.id && !n.trashed) out.add(n);
        out.sort((a, b) -> a.folder != b.folder ? (a.folder ? -1 : 1) : a.name.compareToIgnoreCase(b.name));
        return out;
    }

    Node child(Node f, String name) {
        for (Node n : children(f)) if (n.name.equals(name)) return n;
        return null;
    }

    String path(Node n) {
        StringBuilder s = new StringBuilder();
        for (Node a = n; a != null && a.parent != null; a = parent(a)) s.insert(0, "/" + a.name);
        return s.length() == 0 ? "/" : s.toString();
    }

    boolean underSystem(Node n) {
        for (Node a = n; a != null; a = parent(a)) if (a.system && a.parent != null) return true;
        return false;
    }

    int rights(User u, Node n) {
        if (n.owner == u.id) return ALL;
        int r = 0;
        for (Node a = n; a != null; a = parent(a))
            for (Share s : shares.values())
                if (s.folder == a.id && invited(s, u)) r |= READ | (s.rw ? WRITE : 0) | (s.del ? DELETE : 0);
        return r;
    }

    static boolean invited(Share s, User u) {
        for (String e : s.invites.values()) if (e.equalsIgnoreCase(u.email)) return true;
        return false;
    }

    Node need(User u, String id, int right) {
        Node n;
        try {
            n = nodes.get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            n = null;
        }
        if (n == null || !live(n)) throw fail(404, "The item does not exist");
        int r = rights(u, n);
        if (r == 0) throw fail(404, "The item does not exist");
        if ((r & right) != right) throw fail(403, "Not allowed");
        return n;
    }

    Node needFolder(User u, String id, int right) {
        Node n = need(u, id, right);
        if (!n.folder) throw fail(400, "Not a folder");
        return n;
    }

    Node needFile(User u, String id, int right) {
        Node n = need(u, id, right);
        if (n.folder) throw fail(400, "Not a file");
        return n;
    }

    static String checkName(String name) {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\")) throw fail(400, "The name is not valid");
        return name.trim();
    }

    Node mkdir(User u, Node parent, String name, boolean system) {
        name = checkName(name);
        if (child(parent, name) != null) throw fail(409, "An item with this name exists already");
        Node n = newNode(parent.owner, parent, name, true);
        n.system = system;
        touch(parent);
        return n;
    }

    Node putFile(Node parent, String name, byte[] data) {
        name = checkName(name.replaceAll(".*[/\\\\]", ""));
        Node n = child(parent, name);
        if (n != null && n.folder) throw fail(409, "A folder with this name exists already");
        checkQuota(parent.owner, data.length - (n == null ? 0 : n.data.length));
        if (n == null) n = newNode(parent.owner, parent, name, false);
        n.data = data;
        n.mime = mime(name);
        n.modified = System.currentTimeMillis();
        touch(parent);
        return n;
    }

    void touch(Node n) { n.modified = System.currentTimeMillis(); }

    void rename(Node n, String name) {
        name = checkName(name);
        if (n.system || n.parent == null) throw fail(403, "System folders cannot be renamed");
        Node other = child(parent(n), name);
        if (other != null && other != n) throw fail(409, "An item with this name exists already");
        n.name = name;
        touch(n);
    }

    long size(Node n) {
        if (!n.folder) return n.data.length;
        long s = 0;
        for (Node c : children(n)) s += size(c);
        return s;
    }

    Node copy(Node src, Node target) {
        if (src.folder && within(target, src)) throw fail(400, "A folder cannot be copied into itself");
        checkQuota(target.owner, size(src));
        String name = src.name;
        for (int i = 1; child(target, name) != null; i++) {
            int dot = src.folder ? -1 : src.name.lastIndexOf('.');
            name = dot > 0 ? src.name.substring(0, dot) + " (" + i + ")" + src.name.substring(dot) : src.name + " (" + i + ")";
        }
        return copyTree(src, target, name);
    }

    private Node copyTree(Node src, Node target, String name) {
        Node n = newNode(target.owner, target, name, src.folder);
        n.data = src.data;
        n.mime = src.mime;
        if (src.folder) for (Node c : children(src)) copyTree(c, n, c.name);
        touch(target);
        return n;
    }

    void move(Node n, Node target) {
        if (n.system || n.parent == null) throw fail(403, "System folders cannot be moved");
        if (n.folder && within(target, n)) throw fail(400, "A folder cannot be moved into itself");
        if (child(target, n.name) != null) throw fail(409, "An item with this name exists already");
        touch(parent(n));
        n.parent = target.id;
        touch(target);
        if (n.owner != target.owner) reown(n, target.owner);
    }

    private void reown(Node n, long owner) {
        n.owner = owner;
        if (n.folder) for (Node c : children(n)) reown(c, owner);
    }

    void trash(Node n) {
        if (n.system || n.parent == null) throw fail(403, "System folders cannot be deleted");
        n.trashed = true;
        n.modified = System.currentTimeMillis();
        touch(parent(n));
    }

    List<Node> trashOf(User u) {
        List<Node> out = new ArrayList<>();
        for (Node n : nodes.values()) if (n.owner == u.id && n.trashed && nodes.containsKey(n.parent)) out.add(n);
        return out;
    }

    void restore(User u, Node n) {
        n.trashed = false;
        Node p = parent(n);
        if (p == null || !live(p) || p.owner != u.id) p = nodes.get(u.root);
        String name = n.name;
        for (int i = 1; child(p, name) != null && child(p, name) != n; i++) name = n.name + " (" + i + ")";
        n.name = name;
        n.parent = p.id;
        touch(n);
    }

    void purge(Node n) {
        if (n.folder) for (Node c : new ArrayList<>(nodesUnder(n))) nodes.remove(c.id);
        nodes.remove(n.id);
        galleries.values().removeIf(g -> !nodes.containsKey(g.folder));
        shares.values().removeIf(s -> !nodes.containsKey(s.folder));
        publishes.values().removeIf(p -> !"gallery".equals(p.kind) ? !nodes.containsKey(p.target) : !galleries.containsKey(p.target));
    }

    private List<Node> nodesUnder(Node f) {
        List<Node> out = new ArrayList<>();
        for (Node n : nodes.values()) if (n != f && within(n, f)) out.add(n);
        return out;
    }

    static String mime(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        switch (ext) {
            case "txt": return "text/plain";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "odt": return "application/vnd.oasis.opendocument.text";
            default:
                String m = java.net.URLConnection.guessContentTypeFromName(name);
                return m == null ? "application/octet-stream" : m;
        }
    }

    // JSON of items

    JsonObject item(Node n, String type, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", n.name);
        o.addProperty("type", type);
        o.addProperty("createdDate", String.valueOf(n.created));
        o.addProperty("modifiedDate", String.valueOf(n.modified));
        o.addProperty("isSystemFolder", n.system);
        if (!n.folder) {
            o.addProperty("mimeType", n.mime);
            o.addProperty("size", String.valueOf(n.data.length));
        }
        return o;
    }

    JsonObject item(Node n) {
        JsonObject o = item(n, n.folder ? "folder" : "file", String.valueOf(n.id));
        if (n.parent != null) o.addProperty("parentId", String.valueOf(n.parent));
        return o;
    }

    JsonObject record(Node n) {
        JsonObject o = item(n);
        Node p = parent(n);
        if (p != null) {
            JsonObject parent = new JsonObject();
            parent.addProperty("id", String.valueOf(p.id));
            parent.addProperty("name", p.name);
            o.add("parent", parent);
        }
        o.addProperty("path", path(n));
        return o;
    }

    // galleries

    Gallery gallery(User u, String id) {
        for (Gallery g : galleries.values()) {
            Node f = nodes.get(g.folder);
            if ((String.valueOf(g.id).equals(id) || String.valueOf(g.folder).equals(id)) && f != null && live(f)) {
                if (rights(u, f) == 0) break;
                return g;
            }
        }
        throw fail(404, "The gallery does not exist");
    }

    Gallery galleryOfFolder(Node f) {
        for (Gallery g : galleries.values()) if (g.folder == f.id) return g;
        return null;
    }

    Gallery createGallery(User u, String name) {
        Node f = mkdir(u, nodes.get(u.galleries), name, false);
        Gallery g = new Gallery();
        g.id = next();
        g.folder = f.id;
        g.owner = u.id;
        galleries.put(g.id, g);
        return g;
    }

    List<Node> pictures(Gallery g) {
        List<Node> out = new ArrayList<>();
        for (Node n : children(nodes.get(g.folder))) if (!n.folder && Images.isImage(n.mime)) out.add(n);
        return out;
    }

    JsonObject galleryJson(Gallery g) {
        Node f = nodes.get(g.folder);
        List<Node> pics = pictures(g);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(g.id));
        o.addProperty("folderId", String.valueOf(g.folder));
        o.addProperty("name", f.name);
        o.addProperty("type", "gallery");
        o.addProperty("coverId", pics.isEmpty() ? "" : String.valueOf(pics.get(0).id));
        o.addProperty("createdDate", String.valueOf(f.created));
        return o;
    }

    // publish links

    Publish publishOf(String kind, long target, long owner, boolean create) {
        for (Publish p : publishes.values()) if (p.kind.equals(kind) && p.target == target) return p;
        if (!create) return null;
        Publish p = new Publish();
        p.hash = randomHex(8);
        p.kind = kind;
        p.target = target;
        p.owner = owner;
        publishes.put(p.hash, p);
        return p;
    }

    /** The app sends the chosen day (its 00:00 here): the link stays valid until that day ends. */
    boolean expired(Publish p) {
        if (p.expiration == null || p.expiration.isEmpty()) return false;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(Long.parseLong(p.expiration)).atZone(zone).toLocalDate();
        return !day.plusDays(1).atStartOfDay(zone).toInstant().isAfter(Instant.now());
    }

    Node publishRoot(Publish p) {
        if ("gallery".equals(p.kind)) {
            Gallery g = galleries.get(p.target);
            return g == null ? null : nodes.get(g.folder);
        }
        return nodes.get(p.target);
    }

    // seed

    void seed() {
        User demo = register("demo", "demo@example.com", "Demo12345!", "PRIVATE");
        demo.firstname = "Demo";
        demo.lastname = "User";
        Node root = nodes.get(demo.root);
        Node docs = mkdir(demo, root, "Documents", false);
        Node photos = mkdir(demo, root, "Photos", false);
        mkdir(demo, root, "Music", false);
        Node projects = mkdir(demo, docs, "Projects", false);
        putFile(root, "Welcome.txt", text("Welcome to the stand-in storage server.\nLog in as demo / Demo12345!\n"));
        putFile(docs, "notes.txt", text("Shopping: milk, bread, apples\nCall the plumber on Monday\n"));
        putFile(docs, "todo.txt", text("1. Upload the holiday pictures\n2. Share the Projects folder\n"));
        putFile(projects, "plan.txt", text("Phase 1: sketch\nPhase 2: build\nPhase 3: test\n"));
        putFile(photos, "sunset.jpg", Images.picture(640, 480, 0xff7e29, 0x3b1f5c, "Sunset", "jpg"));
        putFile(photos, "forest.png", Images.picture(480, 360, 0x2e7d32, 0xa5d6a7, "Forest", "png"));
        Gallery holiday = createGallery(demo, "Holiday");
        Node hf = nodes.get(holiday.folder);
        putFile(hf, "beach.jpg", Images.picture(640, 480, 0x0288d1, 0xffe082, "Beach", "jpg"));
        putFile(hf, "mountain.jpg", Images.picture(640, 480, 0x546e7a, 0xeceff1, "Mountain", "jpg"));
        putFile(hf, "lake.png", Images.picture(480, 480, 0x00695c, 0x80deea, "Lake", "png"));

        User friend = register("friend", "friend@example.com", "Friend12345!", "PRIVATE");
        friend.firstname = "Fred";
        friend.lastname = "Friend";
        Node shared = mkdir(friend, nodes.get(friend.root), "Shared recipes", false);
        putFile(shared, "pancakes.txt", text("200 g flour, 2 eggs, 300 ml milk, a pinch of salt\n"));
        Share s = new Share();
        s.id = next();
        s.owner = friend.id;
        s.folder = shared.id;
        s.rw = true;
        s.subject = "Fred Friend shares a folder with you";
        s.invites.put(next(), demo.email);
        shares.put(s.id, s);

        Publish p = publishOf("folder", photos.id, demo.id, true);
        p.active = true;
        p.publishedDate = String.valueOf(System.currentTimeMillis());
    }

    private static byte[] text(String s) { return s.getBytes(java.nio.charset.StandardCharsets.UTF_8); }
}
