package com.tencent.cos.xml.transfer;

import android.content.Context;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

/**
 * Stand-in for the COS transfer manager: uploads and downloads copy files to and from the
 * service's local folder. A transfer starts once its listener is set.
 */
public class TransferManager {

    private final CosXmlService service;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
    }

    public Task upload(String bucket, String cosPath, String srcPath, String uploadId) {
        return new Task(bucket, () -> {
            File target = service.objectFile(bucket, cosPath);
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            copy(new File(srcPath), target);
            CosXmlResult result = new CosXmlResult();
            result.headers = Collections.singletonMap("ETag", Collections.singletonList("\"" + md5(target) + "\""));
            return result;
        });
    }

    public Task download(Context context, String bucket, String cosPath, String savePath, String saveFileName) {
        return new Task(bucket, () -> {
            File source = service.objectFile(bucket, cosPath);
            if (!source.isFile()) throw new CosXmlServiceException(404, "NoSuchKey", "no such key: " + cosPath);
            String name = saveFileName != null ? saveFileName : cosPath.substring(cosPath.lastIndexOf('/') + 1);
            copy(source, new File(savePath, name));
            return new CosXmlResult();
        });
    }

    private static void copy(File from, File to) throws CosXmlClientException {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CosXmlClientException("copy failed: " + e);
        }
    }

    private static String md5(File file) throws CosXmlClientException {
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5"))) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) { /* digest while reading */ }
            return String.format("%032x", new BigInteger(1, ((DigestInputStream) in).getMessageDigest().digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CosXmlClientException("md5 failed: " + e);
        }
    }

    /** One transfer; it runs on the service's worker once a listener is set. */
    public class Task extends CosXmlRequest {
        private final CosXmlService.Operation operation;

        Task(String bucket, CosXmlService.Operation operation) {
            super(bucket);
            this.operation = operation;
        }

        public void setCosXmlResultListener(CosXmlResultListener listener) {
            service.runAsync(this, listener, operation);
        }
    }
}
