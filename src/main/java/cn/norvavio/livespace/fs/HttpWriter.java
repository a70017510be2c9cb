/*
 * Lets a caller set up an HttpURLConnection request, add header pairs and stream the body.
 */
package cn.norvavio.livespace.fs;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public interface HttpWriter {
    public void create(HttpURLConnection pCon);

    public void writeHeader(HashMap<String, String> pHead);

    public void writeBody(OutputStream pOut) throws Exception;
}
