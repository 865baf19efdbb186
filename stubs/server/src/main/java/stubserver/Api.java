// Stand-in for the app's storage server (stubs/server), for tests and tries: the REST endpoints the app calls,
// with the bodies, fields and status codes its services expect.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import stubserver.Store.Gallery;
import stubserver.Store.Node;
import stubserver.Store.Publish;
import stubserver.Store.Share;
import stubserver.Store.User;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Part;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import static stubserver.Store.DELETE;
import static stubserver.Store.READ;
import static stubserver.Store.WRITE;
import static stubserver.Store.fail;

final class Api {
    static final String LINK_BASE = "https://storage.driveonweb.de/link/";
    static final int PASSWORD_REQUIRED = 1, DATE_REQUIRED = 2;
    // packageId, quota in GB, net price a month (business: a user)
    private static final double[][] PRICES = {{2, 50, 2.99}, {3, 500, 7.99}, {4, 1000, 11.99}, {13, 100, 4.99}, {6, 500, 8.99}, {7, 1000, 12.99}};
    private static final Map<String, Double> TAX = new LinkedHashMap<>();

    static {
        TAX.put("DE", 0.19);
        TAX.put("AT", 0.20);
        TAX.put("FR", 0.20);
        TAX.put("NL", 0.21);
        TAX.put("IT", 0.22);
    }

    final Store store = new Store();
    private final Jobs jobs = new Jobs(store);
    private final StubServer.Router router = new StubServer.Router();

    Api() {
        store.seed();
        routes();
    }

    Res dispatch(Req r) throws Exception {
        Object out;
        synchronized (store) {
            out = router.run(r, store);
        }
        if (out instanceof Res) return (Res) out;
        if (out instanceof JsonElement) return Res.json(200, (JsonElement) out);
        if (out instanceof String) return Res.text(200, (String) out);
        return Res.json(200, new JsonObject());
    }

    private void on(String method, String path, Handler h) { router.add(method, path, true, h); }

    private void pub(String method, String path, Handler h) { router.add(method, path, false, h); }

    private void routes() {
        pub("GET", "/", r -> "Stand-in storage server");
        pub("POST", "/oauth/token", this::token);
        pub("POST", "/rest/users", this::register);
        pub("POST", "/rest/users/requestNewPasswordUsername", r -> resetRequest(store.userByName(r.query.getOrDefault("username", "")), "password reset"));
        pub("POST", "/rest/users/requestNewPasswordEmail", r -> resetRequest(store.userByEmail(r.query.getOrDefault("email", "")), "user name reminder"));
        on("GET", "/rest/users/{id}", r -> userJson(self(r)));
        on("PUT", "/rest/users/{id}", this::updateUser);
        on("DELETE", "/rest/users/{id}", r -> {
            store.deleteUser(self(r));
            return new JsonObject();
        });
        on("GET", "/rest/account", r -> account(r.user));
        on("POST", "/rest/account/costs", this::costs);
        on("GET", "/rest/payment/clientToken", r -> "stub-client-token-" + r.user.account);
        on("POST", "/rest/payment/recurringBilling", this::billing);
        on("GET", "/rest/app/app/roles", r -> roles());
        on("GET", "/rest/app/app/bitmask", this::bitmask);

        on("GET", "/rest/folders", r -> {
            r.user.lastLogin = System.currentTimeMillis();
            return store.record(store.nodes.get(r.user.root));
        });
        on("GET", "/rest/folders/publish", r -> published(r.user, "folder"));
        on("GET", "/rest/folders/shares", r -> shareEntries(r.user, null, false));
        on("GET", "/rest/folders/{id}", r -> store.record(folder(r, READ)));
        on("PUT", "/rest/folders/{id}", r -> rename(folder(r, WRITE), r));
        on("DELETE", "/rest/folders/{id}", r -> trash(folder(r, DELETE)));
        on("GET", "/rest/folders/{id}/items", r -> items(r.user, folder(r, READ), false));
        on("GET", "/rest/folders/{id}/folders", r -> items(r.user, folder(r, READ), true));
        on("GET", "/rest/folders/{id}/path", r -> {
            Node n = folder(r, READ);
            JsonObject o = store.item(n);
            o.addProperty("path", store.path(n));
            return o;
        });
        on("GET", "/rest/folders/{id}/parent", r -> {
            Node n = folder(r, READ), p = store.parent(n);
            return store.record(p == null || store.rights(r.user, p) == 0 ? n : p);
        });
        on("GET", "/rest/folders/{id}/options", r -> options(r.user, folder(r, READ)));
        on("POST", "/rest/folders/{id}/folders", r -> store.record(store.mkdir(r.user, writable(folder(r, WRITE)), str(r.json(), "name"), false)));
        on("POST", "/rest/folders/{id}/files", r -> upload(writable(folder(r, WRITE)), r));
        on("POST", "/rest/folders/{id}/copy", r -> store.record(store.copy(folder(r, READ), target(r))));
        on("POST", "/rest/folders/{id}/move", r -> move(folder(r, DELETE), r));
        on("GET", "/rest/folders/{id}/publish", r -> publishJson(store.publishOf("folder", owned(r.user, folder(r, READ)).id, r.user.id, true)));
        on("PUT", "/rest/folders/{id}/publish", r -> putPublish("folder", owned(r.user, folder(r, READ)).id, r));
        on("DELETE", "/rest/folders/{id}/publish", r -> deletePublish("folder", owned(r.user, folder(r, READ)).id));
        on("GET", "/rest/folders/{id}/shares", r -> shareEntries(r.user, folder(r, READ).id, false));
        on("POST", "/rest/folders/{id}/shares", r -> share(r.user, folder(r, READ), null, r.json()));
        on("DELETE", "/rest/folders/{id}/shares/{sid}", r -> deleteShare(r.user, folder(r, READ).id, r.p(1)));
        on("GET", "/rest/folders/{id}/search", this::search);
        on("GET", "/rest/folders/{id}/zip", r -> zip(r.user.id, folder(r, READ), false));

        on("GET", "/rest/files/publish", r -> published(r.user, "file"));
        on("GET", "/rest/files/{id}", r -> store.record(file(r, READ)));
        on("PUT", "/rest/files/{id}", r -> rename(file(r, WRITE), r));
        on("DELETE", "/rest/files/{id}", r -> trash(file(r, DELETE)));
        on("POST", "/rest/files/{id}/copy", r -> store.record(store.copy(file(r, READ), target(r))));
        on("POST", "/rest/files/{id}/move", r -> move(file(r, DELETE), r));
        on("GET", "/rest/files/{id}/options", r -> options(r.user, file(r, READ)));
        on("GET", "/rest/files/{id}/download", r -> download(r.user, r.p(0)));
        on("GET", "/rest/files/{id}/thumbnail", r -> thumbnail(file(r, READ), r));
        on("GET", "/rest/files/{id}/publish", r -> publishJson(store.publishOf("file", owned(r.user, file(r, READ)).id, r.user.id, true)));
        on("PUT", "/rest/files/{id}/publish", r -> putPublish("file", owned(r.user, file(r, READ)).id, r));
        on("DELETE", "/rest/files/{id}/publish", r -> deletePublish("file", owned(r.user, file(r, READ)).id));
        on("GET", "/rest/pictures/{id}/thumbnail", r -> thumbnail(file(r, READ), r));
        on("POST", "/rest/pictures/{id}/rotate", this::rotate);

        on("GET", "/rest/galleries", r -> {
            JsonArray a = new JsonArray();
            for (Gallery g : store.galleries.values()) {
                Node f = store.nodes.get(g.folder);
                if (f != null && store.live(f) && store.rights(r.user, f) != 0) a.add(store.galleryJson(g));
            }
            return a;
        });
        on("POST", "/rest/galleries", r -> store.galleryJson(store.createGallery(r.user, str(r.json(), "name"))));
        on("GET", "/rest/galleries/publish", r -> published(r.user, "gallery"));
        on("GET", "/rest/galleries/shares", r -> shareEntries(r.user, null, true));
        on("GET", "/rest/galleries/{id}", r -> store.galleryJson(gallery(r, READ)));
        on("PUT", "/rest/galleries/{id}", r -> {
            Gallery g = gallery(r, WRITE);
            store.rename(store.nodes.get(g.folder), str(r.json(), "name"));
            return store.galleryJson(g);
        });
        on("DELETE", "/rest/galleries/{id}", r -> trash(store.nodes.get(gallery(r, DELETE).folder)));
        on("GET", "/rest/galleries/{id}/pictures", r -> {
            JsonArray a = new JsonArray();
            for (Node n : store.pictures(gallery(r, READ))) a.add(picture(n, "gallerypicture", String.valueOf(n.id)));
            return a;
        });
        on("GET", "/rest/galleries/{id}/options", r -> options(r.user, store.nodes.get(gallery(r, READ).folder)));
        on("GET", "/rest/galleries/{id}/zip", r -> zip(r.user.id, store.nodes.get(gallery(r, READ).folder), false));
        on("GET", "/rest/galleries/{id}/publish", r -> publishJson(store.publishOf("gallery", ownedGallery(r).id, r.user.id, true)));
        on("PUT", "/rest/galleries/{id}/publish", r -> putPublish("gallery", ownedGallery(r).id, r));
        on("DELETE", "/rest/galleries/{id}/publish", r -> deletePublish("gallery", ownedGallery(r).id));
        on("GET", "/rest/galleries/{id}/shares", r -> shareEntries(r.user, gallery(r, READ).folder, true));
        on("POST", "/rest/galleries/{id}/shares", r -> {
            Gallery g = gallery(r, READ);
            return share(r.user, store.nodes.get(g.folder), g, r.json());
        });
        on("DELETE", "/rest/galleries/{id}/shares/{sid}", r -> deleteShare(r.user, gallery(r, READ).folder, r.p(1)));

        on("GET", "/rest/shortcuts", r -> shortcuts(r.user));
        on("PUT", "/rest/shortcuts", this::putShortcuts);

        on("GET", "/rest/trash", r -> jobs.start(r.user.id, "trash", "trashResult", () -> trashList(r.user)));
        on("DELETE", "/rest/trash", r -> jobs.start(r.user.id, "trash", null, () -> {
            for (Node n : store.trashOf(r.user)) store.purge(n);
            return JsonNull.INSTANCE;
        }));
        on("POST", "/rest/trash", r -> jobs.start(r.user.id, "trash", null, () -> {
            for (Node n : store.trashOf(r.user)) store.restore(r.user, n);
            return JsonNull.INSTANCE;
        }));
        on("DELETE", "/rest/trash/{id}", r -> {
            Node n = trashed(r);
            return jobs.start(r.user.id, "trash", null, () -> {
                store.purge(n);
                return JsonNull.INSTANCE;
            });
        });
        on("POST", "/rest/trash/{id}", r -> {
            Node n = trashed(r);
            return jobs.start(r.user.id, "trash", null, () -> {
                store.restore(r.user, n);
                return JsonNull.INSTANCE;
            });
        });

        on("DELETE", "/rest/invites/{id}", this::deleteInvite);
        on("POST", "/rest/invites/{sid}/addInvite", r -> {
            Share s = store.shares.get(parseId(r.p(0)));
            if (s == null || s.owner != r.user.id) throw fail(404, "The share does not exist");
            addInvites(r.user, s, r.json());
            return entries(s);
        });
        pub("GET", "/rest/jobs/{id}", r -> jobs.poll(r.p(0), optionalUser(r)));

        pub("GET", "/link", r -> "Shared link");
        pub("GET", "/link/{hash}", this::openLink);
        pub("GET", "/rest/public/linkInfo", r -> {
            Ref x = publicRef(r.query.getOrDefault("linkHashValue", ""));
            if (x.node.folder) throw fail(400, "The link is no file link");
            JsonObject o = new JsonObject();
            o.addProperty("filename", x.node.name);
            o.addProperty("objectId", x.id(x.node));
            o.addProperty("username", store.users.get(x.publish.owner).username);
            o.addProperty("size", String.valueOf(x.node.data.length));
            o.addProperty("mimeType", x.node.mime);
            return o;
        });
        pub("GET", "/rest/public/folders/{pid}/items", r -> {
            Ref x = publicFolder(r.p(0));
            JsonArray a = new JsonArray();
            for (Node n : store.children(x.node)) a.add(store.item(n, n.folder ? "publicFolder" : "publicFile", x.id(n)));
            return a;
        });
        pub("GET", "/rest/public/galleries/{pid}/pictures", r -> {
            Ref x = publicFolder(r.p(0));
            JsonArray a = new JsonArray();
            for (Node n : store.children(x.node)) if (!n.folder && Images.isImage(n.mime)) a.add(picture(n, "gallerypublicpicture", x.id(n)));
            return a;
        });
        pub("GET", "/rest/public/folders/{pid}/zip", r -> zip(0, publicFolder(r.p(0)).node, true));
        pub("GET", "/rest/public/galleries/{pid}/zip", r -> zip(0, publicFolder(r.p(0)).node, true));
        pub("GET", "/rest/public/files/{pid}/download", r -> download(null, r.p(0)));
        pub("GET", "/rest/public/files/{pid}/thumbnail", r -> thumbnail(publicFile(r.p(0)), r));
        pub("GET", "/rest/public/pictures/{pid}/thumbnail", r -> thumbnail(publicFile(r.p(0)), r));
        pub("POST", "/rest/public/droppoints/{pid}", r -> {
            Ref x = publicFolder(r.p(0));
            if (!x.publish.canEdit) throw fail(403, "Uploads are not allowed on this link");
            JsonObject o = (JsonObject) upload(x.node, r);
            o.addProperty("id", x.id(store.nodes.get(parseId(o.get("id").getAsString()))));
            o.remove("parentId");
            o.remove("path");
            o.getAsJsonObject("parent").remove("id");
            return o;
        });
    }

    // helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        String s = str(o, key);
        return s == null ? def : Boolean.parseBoolean(s);
    }

    static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private User optionalUser(Req r) {
        String auth = r.header("Authorization");
        return auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7) ? store.byToken(auth.substring(7).trim(), false) : null;
    }

    private User self(Req r) {
        if (!r.p(0).equals("me") && parseId(r.p(0)) != r.user.id) throw fail(403, "Only your own user record can be used");
        return r.user;
    }

    private Node folder(Req r, int right) { return store.needFolder(r.user, r.p(0), right); }

    private Node file(Req r, int right) { return store.needFile(r.user, r.p(0), right); }

    private Node target(Req r) { return store.needFolder(r.user, str(r.json(), "id"), WRITE); }

    private static Node writable(Node f) {
        if (f.system && f.parent != null) throw fail(403, "Nothing can be added to this system folder");
        return f;
    }

    private static Node owned(User u, Node n) {
        if (n.owner != u.id) throw fail(403, "Only the owner may publish");
        return n;
    }

    private Gallery gallery(Req r, int right) {
        Gallery g = store.gallery(r.user, r.p(0));
        if ((store.rights(r.user, store.nodes.get(g.folder)) & right) != right) throw fail(403, "Not allowed");
        return g;
    }

    private Gallery ownedGallery(Req r) {
        Gallery g = gallery(r, READ);
        if (g.owner != r.user.id) throw fail(403, "Only the owner may publish");
        return g;
    }

    private Object rename(Node n, Req r) {
        store.rename(n, str(r.json(), "name"));
        return store.record(n);
    }

    private Object trash(Node n) {
        store.trash(n);
        return new JsonObject();
    }

    private Object move(Node n, Req r) {
        store.move(n, target(r));
        return store.record(n);
    }

    private Node trashed(Req r) {
        Node n = store.nodes.get(parseId(r.p(0)));
        if (n == null || !n.trashed || n.owner != r.user.id) throw fail(404, "The item is not in the trash");
        return n;
    }

    private JsonObject picture(Node n, String type, String id) {
        JsonObject o = store.item(n, type, id);
        o.addProperty("fileId", id);
        return o;
    }

    // users

    private Object token(Req r) {
        String basic = r.header("Authorization");
        String client = "";
        try {
            if (basic != null && basic.regionMatches(true, 0, "basic ", 0, 6))
                client = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            // not Base64
        }
        // Any Basic credential of the form id:secret with a non-empty id is accepted, and the
        // secret is never compared. A standard OAuth 2 token endpoint authenticates a client that
        // was issued credentials and refuses a wrong secret with 401 invalid_client.
        if (client.indexOf(':') < 1) throw fail(401, "The client credentials are missing");
        Map<String, String> form = r.form();
        String grant = form.getOrDefault("grant_type", "");
        User u;
        String refresh = null;
        if (grant.equals("password")) {
            u = store.userByName(form.getOrDefault("username", ""));
            if (u == null || !u.password.equals(form.get("password"))) throw fail(400, "Bad credentials");
        } else if (grant.equals("refresh_token")) {
            u = store.byToken(form.get("refresh_token"), true);
            if (u == null) throw fail(400, "The refresh token is not valid");
            refresh = form.get("refresh_token");
        } else {
            throw fail(400, "Unsupported grant type");
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", store.issue(u, false, 3600));
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 3600);
        o.addProperty("refresh_token", refresh != null ? refresh : store.issue(u, true, 30L * 24 * 3600));
        o.addProperty("scope", "read write");
        return o;
    }

    private Object register(Req r) {
        JsonObject b = r.json();
        if (!bool(b, "agbAccepted", true)) throw fail(400, "The terms must be accepted");
        User u = store.register(str(b, "username"), str(b, "email"), str(b, "password"), str(b, "accountType"));
        u.newsLetter = bool(b, "newsLetter", bool(b, "newsletter", false));
        if (str(b, "language") != null) u.language = str(b, "language");
        return Res.json(201, userJson(u));
    }

    private Object resetRequest(User u, String what) {
        if (u == null) throw fail(400, "No user matches");
        u.mails.add(what + " requested " + System.currentTimeMillis());
        return "OK";
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.id));
        o.addProperty("userName", u.username);
        o.addProperty("username", u.username);
        o.addProperty("firstName", u.firstname);
        o.addProperty("firstname", u.firstname);
        o.addProperty("surname", u.lastname);
        o.addProperty("lastname", u.lastname);
        o.addProperty("email", u.email);
        o.addProperty("salutation", u.salutation);
        o.addProperty("language", u.language);
        o.addProperty("newsLetter", u.newsLetter);
        o.addProperty("active", true);
        o.addProperty("mustChangePassword", false);
        o.addProperty("maxQuota", String.valueOf(u.maxQuotaKb));
        o.addProperty("quota", String.valueOf(store.usedKb(u)));
        o.addProperty("rootId", String.valueOf(u.root));
        o.addProperty("accountId", String.valueOf(u.account));
        o.addProperty("accountType", u.accountType);
        o.addProperty("lastLoginDate", String.valueOf(u.lastLogin));
        return o;
    }

    private Object updateUser(Req r) {
        User u = self(r);
        JsonObject b = r.json();
        String name = str(b, "username"), email = str(b, "email"), old = str(b, "passwordOld"), pw = str(b, "password");
        if (name != null && !name.equals(u.username)) {
            if (name.trim().isEmpty()) throw fail(400, "The user name is missing");
            if (store.userByName(name) != null) throw fail(409, "The user name is already taken");
        }
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            if (!email.matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,10}$")) throw fail(400, "The e-mail address is not valid");
            if (store.userByEmail(email) != null) throw fail(409, "The e-mail address is already registered");
        }
        if (old != null) {
            if (!old.equals(u.password)) throw fail(400, "The old password is wrong");
            if (pw == null || pw.isEmpty()) throw fail(400, "The new password is missing");
            u.password = pw;
        }
        if (name != null) u.username = name;
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            for (Share s : store.shares.values()) s.invites.replaceAll((id, e) -> e.equalsIgnoreCase(u.email) ? email : e);
            u.email = email;
        }
        String first = str(b, "firstname") != null ? str(b, "firstname") : str(b, "firstName");
        String last = str(b, "lastname") != null ? str(b, "lastname") : str(b, "surname");
        if (first != null) u.firstname = first;
        if (last != null) u.lastname = last;
        if (str(b, "salutation") != null) u.salutation = str(b, "salutation");
        if (str(b, "language") != null) u.language = str(b, "language");
        u.newsLetter = bool(b, "newsLetter", u.newsLetter);
        return userJson(u);
    }

    private JsonObject account(User u) {
        JsonObject rate = new JsonObject();
        rate.addProperty("accountType", u.accountType);
        rate.addProperty("users", String.valueOf(u.users));
        rate.addProperty("quota", u.quotaGb);
        rate.addProperty("pricingType", u.pricingType);
        rate.addProperty("packageId", u.packageId);
        rate.addProperty("duration", 12);
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(u.id));
        user.addProperty("username", u.username);
        user.addProperty("salutation", u.salutation);
        user.addProperty("firstname", u.firstname);
        user.addProperty("lastname", u.lastname);
        user.addProperty("email", u.email);
        user.addProperty("newsLetter", String.valueOf(u.newsLetter));
        user.addProperty("language", u.language);
        JsonObject address = new JsonObject();
        for (String k : new String[]{"street", "houseNr", "zipCode", "city", "company"}) address.addProperty(k, "");
        address.addProperty("country", "DE");
        address.addProperty("type", "address");
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(u.account));
        o.add("accountRate", rate);
        o.add("user", user);
        o.add("address", address);
        o.addProperty("umstidNr", "");
        o.addProperty("phone", "");
        return o;
    }

    private static double[] price(int packageId) {
        for (double[] p : PRICES) if (p[0] == packageId) return p;
        throw fail(400, "Unknown package " + packageId);
    }

    private Object costs(Req r) {
        JsonObject b = r.json();
        double[] p = price((int) parseId(str(b, "packageId")));
        boolean business = p[0] >= 5;
        long users = business ? parseId(str(b, "users")) : 1;
        if (users < 1) throw fail(400, "The number of users is not valid");
        double rate = TAX.getOrDefault(r.query.getOrDefault("countryCode", "").toUpperCase(Locale.ROOT), 0.0);
        double monthly = p[2] * users, total = monthly * 12;
        JsonObject o = new JsonObject();
        o.addProperty("packageId", (int) p[0]);
        o.addProperty("quota", String.valueOf((int) p[1]));
        o.addProperty("users", String.valueOf(users));
        o.addProperty("duration", 12);
        o.addProperty("currency", "EUR");
        o.addProperty("taxRate", String.valueOf(rate));
        o.addProperty("monthly", money(monthly));
        o.addProperty("monthlyTax", money(monthly * rate));
        o.addProperty("monthlySum", money(monthly * (1 + rate)));
        o.addProperty("total", money(total));
        o.addProperty("totalTax", money(total * rate));
        o.addProperty("totalSum", money(total * (1 + rate)));
        return o;
    }

    private static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    /** Billing is not rebuilt: every payment is refused as unpaid, however the server was started. */
    private Object billing(Req r) {
        throw fail(402, "The payment was not completed");
    }

    private static JsonArray roles() {
        JsonArray a = new JsonArray();
        for (String role : new String[]{"PUBLISH", "SHARE", "ADMIN"}) {
            JsonObject o = new JsonObject();
            o.addProperty("roleType", role);
            a.add(o);
        }
        return a;
    }

    /** Bit 1: a public link needs a password; bit 2: it needs an expiration date. Set by stubserver.publishBitmask. */
    private static int publishMask() { return Integer.getInteger("stubserver.publishBitmask", 0); }

    private Object bitmask(Req r) {
        String id = r.query.getOrDefault("id", ""), type = r.query.getOrDefault("type", "");
        if (type.equals("gallery")) store.gallery(r.user, id);
        else store.need(r.user, id, READ);
        return String.valueOf(publishMask());
    }

    // folders and files

    private JsonArray items(User u, Node f, boolean foldersOnly) {
        JsonArray a = new JsonArray();
        List<Node> list = store.children(f);
        if (f.id == u.invites) {
            list.clear();
            for (Share s : store.shares.values()) {
                Node n = store.nodes.get(s.folder);
                if (s.owner != u.id && Store.invited(s, u) && n != null && store.live(n) && !list.contains(n)) list.add(n);
            }
        }
        for (Node n : list) if (n.folder || !foldersOnly) a.add(store.item(n));
        return a;
    }

    private JsonObject options(User u, Node n) {
        int r = store.rights(u, n);
        boolean fixed = n.system || n.parent == null, own = n.owner == u.id;
        boolean put = !fixed && (r & WRITE) != 0, del = !fixed && (r & DELETE) != 0, post = n.folder && (r & WRITE) != 0 && !(n.system && n.parent != null);
        JsonArray a = new JsonArray();
        a.add("GET");
        if (put) a.add("PUT");
        if (post) a.add("POST");
        if (del) a.add("DELETE");
        if (own && !fixed) a.add("PUBLISH");
        if (own && !fixed && n.folder) a.add("SHARE");
        JsonObject o = new JsonObject();
        o.add("options", a);
        o.addProperty("isRenameFolderAllowed", put ? "1" : "0");
        o.addProperty("isAddToFavoriteAllowed", n.folder ? "1" : "0");
        o.addProperty("isMoveFolderAllowed", del ? "1" : "0");
        o.addProperty("isCopyFolderAllowed", fixed ? "0" : "1");
        o.addProperty("isDeleteFolderAllowed", del ? "1" : "0");
        o.addProperty("isAddToFavoritesAllowed", n.folder ? "1" : "0");
        o.addProperty("isMoveFileAllowed", del ? "1" : "0");
        o.addProperty("isCopyFileAllowed", fixed ? "0" : "1");
        return o;
    }

    private Object upload(Node folder, Req r) {
        Part file = r.multipart().get("file");
        if (file == null || file.filename == null) throw fail(400, "The file part is missing");
        return store.record(store.putFile(folder, file.filename, file.data));
    }

    private Object download(User u, String id) {
        Store.Blob zip = store.zips.get(parseId(id));
        if (zip != null && (u == null ? zip.pub : zip.owner == u.id)) return file(zip.name, "application/zip", zip.data);
        Node n = u == null ? publicFile(id) : store.needFile(u, id, READ);
        return file(n.name, n.mime, n.data);
    }

    private static Res file(String name, String mime, byte[] data) {
        Res res = Res.bytes(200, mime, data);
        res.headers.put("Content-Disposition", "attachment; filename=\"" + name.replaceAll("[^\\x20-\\x7e]|\"", "_") + "\"");
        return res;
    }

    private Object thumbnail(Node n, Req r) {
        if (!Images.isImage(n.mime)) throw fail(404, "No thumbnail for this file");
        return Res.bytes(200, "image/jpeg", Images.thumbnail(n.data, "midi".equals(r.query.get("type")) ? 512 : 128));
    }

    private Object rotate(Req r) {
        Node n = file(r, WRITE);
        if (!Images.isImage(n.mime)) throw fail(415, "The file is no picture");
        n.data = Images.rotate(n.data, bool(r.json(), "rotateLeft", true), n.mime);
        store.touch(n);
        return store.record(n);
    }

    private Object search(Req r) {
        Node f = folder(r, READ);
        if (jobs.running(r.user.id, "search")) throw fail(409, "A search is running already");
        StringBuilder re = new StringBuilder();
        for (char c : r.query.getOrDefault("search", "*").toCharArray())
            re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return jobs.start(r.user.id, "search", "searchResult", () -> {
            JsonArray a = new JsonArray();
            find(f, p, a);
            return a;
        });
    }

    private void find(Node f, Pattern p, JsonArray out) {
        for (Node n : store.children(f)) {
            if (p.matcher(n.name).matches()) {
                JsonObject o = new JsonObject();
                o.addProperty("path", store.path(n));
                o.addProperty("itemType", n.folder ? "folder" : "file");
                o.addProperty("id", String.valueOf(n.id));
                if (!n.folder) o.addProperty("mimeType", n.mime);
                o.addProperty("isSystemFolder", n.system);
                out.add(o);
            }
            if (n.folder) find(n, p, out);
        }
    }

    private JsonArray trashList(User u) {
        JsonArray a = new JsonArray();
        for (Node n : store.trashOf(u)) {
            JsonObject o = store.item(n, "trashItem", String.valueOf(n.id));
            o.addProperty("itemType", n.folder ? "folder" : "file");
            o.addProperty("parentFolderPath", store.path(store.parent(n)));
            a.add(o);
        }
        return a;
    }

    private Object zip(long owner, Node folder, boolean pub) {
        return jobs.start(owner, "zip", "zipResult", () -> new JsonPrimitive(String.valueOf(jobs.zip(folder, owner, pub))));
    }

    private JsonArray shortcuts(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject o : u.shortcuts) a.add(o);
        return a;
    }

    private Object putShortcuts(Req r) {
        JsonElement body = r.jsonBody();
        if (!body.isJsonArray()) throw fail(400, "A JSON array is expected");
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) throw fail(400, "A shortcut must be an object");
            JsonObject in = e.getAsJsonObject();
            String name = str(in, "name"), folderId = str(in, "folderId"), id = str(in, "id");
            if (name == null || name.isEmpty() || folderId == null) throw fail(400, "A shortcut needs a name and a folderId");
            store.need(r.user, folderId, READ);
            if (id == null || parseId(id) < 0) id = String.valueOf(store.next());
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("type", "shortcut");
            o.addProperty("folderId", folderId);
            o.addProperty("sortNo", str(in, "sortNo") == null ? "" : str(in, "sortNo"));
            byId.put(id, o);
        }
        r.user.shortcuts.clear();
        r.user.shortcuts.addAll(byId.values());
        return shortcuts(r.user);
    }

    // publish links

    private JsonObject publishJson(Publish p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.hash);
        o.addProperty("url", LINK_BASE + p.hash);
        o.addProperty("canEdit", p.canEdit);
        o.addProperty("passwordEnabled", p.passwordEnabled);
        o.addProperty("type", p.kind + "_" + p.hash);
        o.addProperty("active", p.active);
        if (p.expiration != null) o.addProperty("expirationDate", p.expiration);
        if (p.password != null) o.addProperty("password", p.password);
        if (p.message != null) o.addProperty("message", p.message);
        if (p.publishedDate != null) o.addProperty("publishedDate", p.publishedDate);
        o.addProperty("publisher", store.users.get(p.owner).username);
        return o;
    }

    private Object putPublish(String kind, long target, Req r) {
        JsonObject b = r.json();
        boolean pwOn = bool(b, "passwordEnabled", false);
        String pw = str(b, "password"), exp = str(b, "expirationDate");
        if (exp != null && exp.isEmpty()) exp = null;
        if (pwOn && (pw == null || pw.isEmpty())) throw fail(400, "The password is missing");
        if ((publishMask() & PASSWORD_REQUIRED) != 0 && !pwOn) throw fail(400, "Public links need a password");
        if ((publishMask() & DATE_REQUIRED) != 0 && exp == null) throw fail(400, "Public links need an expiration date");
        if (exp != null && !exp.matches("\\d{1,15}")) throw fail(400, "The expiration date is not valid");
        Publish p = store.publishOf(kind, target, r.user.id, true);
        p.canEdit = bool(b, "canEdit", false) && kind.equals("folder");
        p.passwordEnabled = pwOn;
        p.password = pwOn ? pw : null;
        p.expiration = exp;
        p.message = str(b, "message");
        if (!p.active) p.publishedDate = String.valueOf(System.currentTimeMillis());
        p.active = true;
        return publishJson(p);
    }

    private Object deletePublish(String kind, long target) {
        Publish p = store.publishOf(kind, target, 0, false);
        if (p == null || !p.active) throw fail(404, "The item is not published");
        store.publishes.remove(p.hash);
        return new JsonArray();
    }

    private JsonArray published(User u, String kind) {
        JsonArray a = new JsonArray();
        for (Publish p : store.publishes.values()) {
            Node root = store.publishRoot(p);
            if (!p.active || p.owner != u.id || !p.kind.equals(kind) || root == null || !store.live(root)) continue;
            a.add(kind.equals("gallery") ? store.galleryJson(store.galleries.get(p.target)) : store.item(root));
        }
        return a;
    }

    /** The link a publish hands out: redirects to a URL whose query tells the app what the link is. */
    private Object openLink(Req r) {
        Publish p = store.publishes.get(r.p(0));
        Node root = p == null ? null : store.publishRoot(p);
        if (p == null || !p.active || root == null || !store.live(root)) return Res.redirect("/link/?error=Link-not-found");
        if (store.expired(p)) return Res.redirect("/link/?open=linkexpired");
        if (p.passwordEnabled) {
            String given = r.query.get("publish");
            if (given == null || given.isEmpty()) return Res.redirect("/link/?passwordRequired=true");
            if (!given.equals(p.password)) return Res.redirect("/link/?accessDenied=true");
        }
        String kind = p.canEdit ? "droppoint_" : p.kind + "_";
        return Res.redirect("/link/?open=" + kind + p.hash);
    }

    private static final class Ref {
        Publish publish;
        Node root, node;

        String id(Node n) { return n == root ? publish.hash : publish.hash + "-" + n.id; }
    }

    /** A public id is the link's hash, or hash-nodeId for an item below the published one. */
    private Ref publicRef(String pid) {
        int dash = pid.indexOf('-');
        Ref x = new Ref();
        x.publish = store.publishes.get(dash < 0 ? pid : pid.substring(0, dash));
        if (x.publish == null || !x.publish.active || store.expired(x.publish)) throw fail(404, "The link does not exist or has expired");
        x.root = store.publishRoot(x.publish);
        x.node = dash < 0 ? x.root : store.nodes.get(parseId(pid.substring(dash + 1)));
        if (x.root == null || x.node == null || !store.live(x.node) || !store.within(x.node, x.root)) throw fail(404, "The item does not exist");
        return x;
    }

    private Ref publicFolder(String pid) {
        Ref x = publicRef(pid);
        if (!x.node.folder) throw fail(400, "Not a folder");
        return x;
    }

    private Node publicFile(String pid) {
        Node n = publicRef(pid).node;
        if (n.folder) throw fail(400, "Not a file");
        return n;
    }

    // shares and invites

    private Object share(User u, Node folder, Gallery g, JsonObject b) {
        if (folder.owner != u.id) throw fail(403, "Only the owner may share");
        if (folder.system || folder.parent == null) throw fail(403, "System folders cannot be shared");
        Share s = null;
        for (Share x : store.shares.values()) if (x.owner == u.id && x.folder == folder.id) s = x;
        if (s == null) {
            s = new Share();
            s.id = store.next();
            s.owner = u.id;
            s.folder = folder.id;
            s.gallery = g == null ? null : g.id;
        }
        s.rw = bool(b, "grantRW", false);
        s.del = bool(b, "grantDEL", false);
        addInvites(u, s, b);
        store.shares.put(s.id, s);
        return entries(s);
    }

    private void addInvites(User u, Share s, JsonObject b) {
        JsonElement emails = b.get("emails");
        if (emails == null || !emails.isJsonArray() || emails.getAsJsonArray().size() == 0) throw fail(400, "No e-mail address is given");
        for (JsonElement e : emails.getAsJsonArray())
            if (!e.getAsString().matches("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,10}$")) throw fail(400, "Not an e-mail address: " + e.getAsString());
        if (str(b, "subject") != null) s.subject = str(b, "subject");
        if (str(b, "message") != null) s.message = str(b, "message");
        for (JsonElement e : emails.getAsJsonArray()) {
            String email = e.getAsString();
            if (s.invites.values().stream().noneMatch(email::equalsIgnoreCase)) s.invites.put(store.next(), email);
            User invited = store.userByEmail(email);
            if (invited != null) invited.mails.add((s.subject == null ? "Invitation" : s.subject) + " from " + u.username);
        }
    }

    private JsonArray shareEntries(User u, Long folderId, boolean galleries) {
        JsonArray a = new JsonArray();
        for (Share s : store.shares.values()) {
            Node f = store.nodes.get(s.folder);
            if (s.owner == u.id && (s.gallery != null) == galleries && (folderId == null || folderId == s.folder) && f != null && store.live(f))
                a.addAll(entries(s));
        }
        return a;
    }

    private JsonArray entries(Share s) {
        JsonArray a = new JsonArray();
        Node f = store.nodes.get(s.folder);
        for (Map.Entry<Long, String> invite : s.invites.entrySet()) {
            JsonObject share = new JsonObject();
            share.addProperty("id", String.valueOf(s.id));
            share.addProperty("grantRW", s.rw);
            share.addProperty("grantDEL", s.del);
            if (s.subject != null) share.addProperty("subject", s.subject);
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(s.gallery != null ? s.gallery : s.folder));
            if (s.gallery != null) item.addProperty("folderId", String.valueOf(s.folder));
            item.addProperty("name", f.name);
            item.addProperty("type", s.gallery != null ? "gallery" : "folder");
            JsonObject user = new JsonObject();
            user.addProperty("firstname", invite.getValue());
            user.addProperty("email", invite.getValue());
            user.addProperty("inviteId", String.valueOf(invite.getKey()));
            JsonObject o = new JsonObject();
            o.add("share", share);
            o.add(s.gallery != null ? "gallery" : "folder", item);
            o.add("user", user);
            o.addProperty("invitor", store.users.get(s.owner).username);
            a.add(o);
        }
        return a;
    }

    private Object deleteShare(User u, long folder, String shareId) {
        Share s = store.shares.get(parseId(shareId));
        if (s == null || s.owner != u.id || s.folder != folder) throw fail(404, "The share does not exist");
        store.shares.remove(s.id);
        return new JsonArray();
    }

    private Object deleteInvite(Req r) {
        long id = parseId(r.p(0));
        for (Share s : store.shares.values()) {
            String email = s.invites.get(id);
            if (email != null && (s.owner == r.user.id || email.equalsIgnoreCase(r.user.email))) {
                s.invites.remove(id);
                if (s.invites.isEmpty()) store.shares.remove(s.id);
                return new JsonArray();
            }
        }
        throw fail(404, "The invite does not exist");
    }
}
