package com.evbetia.player.app.report.upload;

import com.amazonaws.SDKGlobalConfiguration;
import com.amazonaws.regions.RegionUtils;
import com.evbetia.player.app.conf.EnvConf;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.util.S3AndroidClient;
import com.evbetia.player.util.FileUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads report files to S3, each gzipped (in the tmp storage) and stored under the path that
 * the prefix of its name encodes (see encodePathPrefix), then deletes it. The S3 access comes
 * from the settings (the PREF_ keys, also set by the remote player configuration); while key,
 * secret or bucket is missing the files are kept.
 */
public class ReportUploadS3Handler {

    static final String PREF_ACCESS_KEY = "reportS3AccessKey";
    static final String PREF_SECRET_KEY = "reportS3SecretKey";
    static final String PREF_REGION = "reportS3Region";
    static final String PREF_BUCKET = "reportS3Bucket";
    static final String PREF_BUCKET_PATH = "reportS3BucketPath";
    /**
     * host[:port] of an S3 service to use instead of the region's own endpoint; empty for none.
     */
    static final String PREF_ENDPOINT = "reportS3Endpoint";

    static final String DEFAULT_REGION = "us-east-1";
    static final String DEFAULT_BUCKET_PATH = "impressions";

    /**
     * Ends each encoded path segment of a prefix; URLEncoder never writes it.
     */
    private static final char SEGMENT_END = '~';

    /**
     * Region and endpoint the SDK's region list was last set for; "" while it is the SDK's own.
     */
    private static String appliedEndpoint = "";

    final IAppContext appContext;
    final String name;
    final File tmpStorage;
    final ObjectLogger logger;

    public ReportUploadS3Handler(IAppContext appContext, String name, File tmpStorage) {
        this.appContext = appContext;
        this.name = name;
        this.tmpStorage = tmpStorage;
        this.logger = new ObjectLogger(appContext.getLogger(), this, name);
    }

    /**
     * The first failure throws; the files left are uploaded by a later call.
     */
    public void upload(Iterator<File> files) throws Exception {
        EnvConf env = appContext.getEnvConf();
        String accessKey = env.getString(PREF_ACCESS_KEY, "").trim();
        String secretKey = env.getString(PREF_SECRET_KEY, "").trim();
        String bucket = env.getString(PREF_BUCKET, "").trim();
        if (accessKey.isEmpty() || secretKey.isEmpty() || bucket.isEmpty()) {
            logger.warning("S3 access is not set, keeping the report files");
            return;
        }
        String region = env.getString(PREF_REGION, DEFAULT_REGION).trim();
        applyEndpoint(appContext.getStorageDirectory(), region, env.getString(PREF_ENDPOINT, "").trim());
        PlatformS3Client client = new S3AndroidClient(new PlatformS3ClientConf(appContext, name,
                accessKey, secretKey, region, bucket, env.getString(PREF_BUCKET_PATH, DEFAULT_BUCKET_PATH).trim()));

        while (files.hasNext()) {
            File file = files.next();
            File packed = new File(tmpStorage, file.getName() + ".gz.tmp");
            try {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = new GZIPOutputStream(new FileOutputStream(packed))) {
                    IOUtils.copy(in, out);
                }
                String eTag = client.upload(new S3PutUploadRequest(getObjectKey(file.getName()) + ".gz", packed));
                logger.trace("uploaded " + file.getName() + " etag=" + eTag);
            } finally {
                FileUtil.safeDelete(packed);
            }
            if (!FileUtil.safeDelete(file)) {
                throw new IOException("can't delete uploaded report file " + file);
            }
        }
    }

    /**
     * Encodes path segments as a file name prefix: each URL-encoded and followed by '~'. For
     * example "interval", "15", "1700000000", "c 1" give "interval~15~1700000000~c+1~".
     */
    public static String encodePathPrefix(String... segments) {
        StringBuilder prefix = new StringBuilder();
        try {
            for (String segment : segments) {
                prefix.append(URLEncoder.encode(segment == null ? "" : segment, "UTF-8")).append(SEGMENT_END);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return prefix.toString();
    }

    /**
     * The path a file name stands for: the decoded prefix segments and the rest of the name,
     * joined by '/'.
     */
    static String getObjectKey(String fileName) throws UnsupportedEncodingException {
        StringBuilder key = new StringBuilder();
        int start = 0;
        int end;
        while ((end = fileName.indexOf(SEGMENT_END, start)) >= 0) {
            key.append(URLDecoder.decode(fileName.substring(start, end), "UTF-8")).append('/');
            start = end + 1;
        }
        return key.append(fileName.substring(start)).toString();
    }

    /**
     * The SDK takes the S3 endpoint from its region list. With an endpoint set, that list becomes
     * one region of the set name whose S3 endpoint is the setting, through the SDK's regions
     * override file. The SDK connects over HTTPS, and it cannot return to its own list in a
     * running process, so emptying the setting applies from the next start.
     */
    private static synchronized void applyEndpoint(File dir, String region, String endpoint) throws IOException {
        String applied = region + " " + endpoint;
        if (endpoint.isEmpty() || applied.equals(appliedEndpoint)) {
            return;
        }
        File regions = new File(dir, "s3-regions.xml");
        FileUtils.writeStringToFile(regions, "<XmlFile><Regions><Region>"
                + "<Name>" + region + "</Name><Domain>" + endpoint + "</Domain>"
                + "<Endpoint><ServiceName>s3</ServiceName><Http>true</Http><Https>true</Https>"
                + "<Hostname>" + endpoint + "</Hostname></Endpoint>"
                + "</Region></Regions></XmlFile>", "UTF-8");
        System.setProperty(SDKGlobalConfiguration.REGIONS_FILE_OVERRIDE_SYSTEM_PROPERTY, regions.getAbsolutePath());
        RegionUtils.init();
        appliedEndpoint = applied;
    }
}
