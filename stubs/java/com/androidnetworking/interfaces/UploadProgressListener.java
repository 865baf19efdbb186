// Stand-in for a listener of Fast Android Networking (com.androidnetworking), which no registry serves.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
