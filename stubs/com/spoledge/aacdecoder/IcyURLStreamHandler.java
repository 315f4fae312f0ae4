/*
 * Stand-in for the AAC decoder library's handler of icy:// stream addresses, which no registry
 * serves; written from its caller in MediaService. An icy stream is served over HTTP, so it opens
 * the same address with http.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
