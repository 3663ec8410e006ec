package lib.okhttp.simple;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The parameters of one request, in the order they were added. Text values go into the query
 * string (GET) or the form body (POST); a file makes the POST body multipart.
 */
public class RequestParam {

    private final ArrayList<ParamKV> mParams = new ArrayList<>();
    private final ArrayList<ParamKV> mFiles = new ArrayList<>();

    public void add(String key, String value) {
        mParams.add(new ParamKV(key, value == null ? "" : value, null));
    }

    public void add(String key, File file) {
        mFiles.add(new ParamKV(key, file == null ? "" : file.getName(), file));
    }

    /**
     * The action of the "index.php?" style API, sent as the parameter "action".
     */
    public void action(String action) {
        add("action", action);
    }

    /**
     * The text parameters.
     */
    public ArrayList<ParamKV> getParams() {
        return mParams;
    }

    /**
     * The file parameters.
     */
    public ArrayList<ParamKV> getFiles() {
        return mFiles;
    }

    public boolean has(String key) {
        for (ParamKV kv : mParams) {
            if (kv.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text parameters as "k1=v1&k2=v2", URL-encoded, without a leading "?".
     */
    public String getParamUrl() {
        StringBuilder sb = new StringBuilder();
        for (ParamKV kv : mParams) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(kv.getKey())).append('=').append(encode(kv.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static class ParamKV {
        private final String key;
        private final String value;
        private final File file;

        public ParamKV(String key, String value, File file) {
            this.key = key;
            this.value = value;
            this.file = file;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public File getFile() {
            return file;
        }
    }
}
