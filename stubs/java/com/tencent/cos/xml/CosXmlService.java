package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.bucket.DeleteBucketRequest;
import com.tencent.cos.xml.model.bucket.HeadBucketRequest;
import com.tencent.cos.xml.model.bucket.PutBucketRequest;
import com.tencent.cos.xml.model.object.DeleteObjectRequest;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the COS object storage service, which can't be had here. It keeps the members
 * CosOps calls and does their work on a local folder: a bucket is a folder, an object a file.
 * The root is the setting {@code cos.root} (a system property), or {@code cos/} in the app's
 * files dir. Listeners are called from a worker thread.
 */
public class CosXmlService {

    /** One step of work; it throws the exception that its listener is to receive. */
    public interface Operation {
        CosXmlResult run() throws CosXmlClientException, CosXmlServiceException;
    }

    private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cos-stand-in");
        t.setDaemon(true);
        return t;
    });

    private final File root;

    public CosXmlService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        String setting = System.getProperty("cos.root");
        root = setting != null ? new File(setting) : new File(context.getFilesDir(), "cos");
    }

    public void putBucketAsync(PutBucketRequest request, CosXmlResultListener listener) {
        runAsync(request, listener, () -> {
            File dir = new File(root, request.getBucket());
            if (dir.isDirectory()) throw new CosXmlServiceException(409, "BucketAlreadyOwnedByYou", "bucket exists: " + request.getBucket());
            if (!dir.mkdirs()) throw new CosXmlClientException("cannot create " + dir);
            return new CosXmlResult();
        });
    }

    public void headBucketAsync(HeadBucketRequest request, CosXmlResultListener listener) {
        runAsync(request, listener, () -> {
            bucketDir(request.getBucket());
            return new CosXmlResult();
        });
    }

    public void deleteBucketAsync(DeleteBucketRequest request, CosXmlResultListener listener) {
        runAsync(request, listener, () -> {
            File dir = bucketDir(request.getBucket());
            String[] children = dir.list();
            if (children != null && children.length > 0) throw new CosXmlServiceException(409, "BucketNotEmpty", "bucket not empty: " + request.getBucket());
            if (!dir.delete()) throw new CosXmlClientException("cannot delete " + dir);
            return new CosXmlResult();
        });
    }

    public void deleteObjectAsync(DeleteObjectRequest request, CosXmlResultListener listener) {
        runAsync(request, listener, () -> {
            File file = objectFile(request.getBucket(), request.getCosPath());
            if (!file.isFile()) throw new CosXmlServiceException(404, "NoSuchKey", "no such key: " + request.getCosPath());
            if (!file.delete()) throw new CosXmlClientException("cannot delete " + file);
            // Folders exist only as key prefixes: drop the ones this delete left empty.
            File bucketDir = bucketDir(request.getBucket());
            for (File dir = file.getParentFile(); !dir.equals(bucketDir) && dir.delete(); dir = dir.getParentFile()) { }
            return new CosXmlResult();
        });
    }

    /** The file that holds an object; a missing bucket is a 404. */
    public File objectFile(String bucket, String cosPath) throws CosXmlServiceException {
        return new File(bucketDir(bucket), cosPath);
    }

    /** Runs the operation on the worker thread and hands its outcome to the listener. */
    public void runAsync(CosXmlRequest request, CosXmlResultListener listener, Operation operation) {
        WORKER.execute(() -> {
            CosXmlResult result;
            try {
                result = operation.run();
            } catch (CosXmlServiceException e) {
                listener.onFail(request, null, e);
                return;
            } catch (CosXmlClientException e) {
                listener.onFail(request, e, null);
                return;
            } catch (RuntimeException e) {
                listener.onFail(request, new CosXmlClientException(String.valueOf(e.getMessage())), null);
                return;
            }
            listener.onSuccess(request, result);
        });
    }

    private File bucketDir(String bucket) throws CosXmlServiceException {
        File dir = new File(root, bucket);
        if (!dir.isDirectory()) throw new CosXmlServiceException(404, "NoSuchBucket", "no such bucket: " + bucket);
        return dir;
    }
}
