// Stand-in for the app's storage server (stubs/server), for tests and tries: search, trash and zip run as
// jobs; the first reply carries resultUrl, polling it answers jobState until DONE and then the result.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Jobs {
    private static final class Job {
        String id, kind, resultKey;
        long owner;
        volatile JsonElement result;
        volatile String error;
    }

    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stub-server-jobs");
        t.setDaemon(true);
        return t;
    });
    private final Store store;

    Jobs(Store store) { this.store = store; }

    boolean running(long owner, String kind) {
        for (Job j : jobs.values()) if (j.owner == owner && j.kind.equals(kind) && j.result == null && j.error == null) return true;
        return false;
    }

    /** owner 0 makes a job that can be polled without a login (public zips). */
    JsonObject start(long owner, String kind, String resultKey, Callable<JsonElement> work) {
        Job j = new Job();
        j.id = store.randomHex(8);
        j.kind = kind;
        j.owner = owner;
        j.resultKey = resultKey;
        jobs.put(j.id, j);
        pool.submit(() -> {
            try {
                JsonElement r;
                synchronized (store) {
                    r = work.call();
                }
                j.result = r;
            } catch (StubServer.Fail f) {
                j.error = f.getMessage();
            } catch (Exception e) {
                j.error = String.valueOf(e);
            }
        });
        JsonObject o = new JsonObject();
        o.addProperty("resultUrl", "/rest/jobs/" + j.id);
        o.addProperty("jobState", "RUNNING");
        return o;
    }

    JsonObject poll(String id, Store.User user) {
        Job j = jobs.get(id);
        if (j == null) throw Store.fail(404, "The job does not exist");
        if (j.owner != 0 && (user == null || user.id != j.owner)) throw Store.fail(user == null ? 401 : 404, "The job does not exist");
        if (j.error != null) throw Store.fail(500, j.error);
        JsonObject o = new JsonObject();
        o.addProperty("jobState", j.result == null ? "RUNNING" : "DONE");
        if (j.result != null && j.resultKey != null) o.add(j.resultKey, j.result);
        return o;
    }

    /** Zips a folder tree into a blob that downloads like a file; returns its id. */
    long zip(Store.Node folder, long owner, boolean pub) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, folder, folder.name + "/");
        }
        Store.Blob b = new Store.Blob();
        b.name = folder.name + ".zip";
        b.data = bytes.toByteArray();
        b.owner = owner;
        b.pub = pub;
        long id = store.next();
        store.zips.put(id, b);
        return id;
    }

    private void add(ZipOutputStream zip, Store.Node folder, String prefix) throws IOException {
        zip.putNextEntry(new ZipEntry(prefix));
        zip.closeEntry();
        for (Store.Node n : store.children(folder)) {
            if (n.folder) {
                add(zip, n, prefix + n.name + "/");
            } else {
                ZipEntry e = new ZipEntry(prefix + n.name);
                e.setTime(n.modified);
                zip.putNextEntry(e);
                zip.write(n.data);
                zip.closeEntry();
            }
        }
    }
}
