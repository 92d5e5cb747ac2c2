/*
 * Signs a GET request with OAuth 1.0a HMAC-SHA1 and returns the Authorization header value. The
 * oauth parameters and the URL's query parameters are encoded, sorted and joined with the
 * normalised base URL into the signature base. The key is the encoded consumer secret and token
 * secret joined by '&'. The signature is then added to the oauth parameters that make up the
 * header.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.EnvConf;
import com.evbetia.player.app.conf.IAppContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Builds OAuth 1.0a (HMAC-SHA1) Authorization headers for GET requests. The consumer credentials are
 * read from the environment configuration ("twitter.consumerKey", "twitter.consumerSecret"); the
 * embedded key tables passed to the constructor are not decoded.
 */
public class OAuthParamBuilder {
    private final String consumerKey;
    private final String consumerSecret;

    public OAuthParamBuilder(IAppContext appContext, int[] keys, String[] valkeys) {
        EnvConf envConf = appContext.getEnvConf();
        consumerKey = envConf.getString("twitter.consumerKey", "");
        consumerSecret = envConf.getString("twitter.consumerSecret", "");
    }

    /**
     * @param token the access token, optionally followed by ':' and the token secret
     */
    public String buildOAuthHeader(String url, String token) throws GeneralSecurityException, IOException {
        // Splits at the first ':' only, so "abc:de:f" gives token "abc" and secret "de:f"; with no
        // ':' the secret is empty and the key ends in '&'.
        int sep = token.indexOf(':');
        String accessToken = sep >= 0 ? token.substring(0, sep) : token;
        String tokenSecret = sep >= 0 ? token.substring(sep + 1) : "";

        Map<String, String> oauth = new TreeMap<>();
        oauth.put("oauth_consumer_key", consumerKey);
        oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        oauth.put("oauth_token", accessToken);
        oauth.put("oauth_version", "1.0");

        // the signature covers the oauth parameters and the query parameters, sorted by name
        URL u = new URL(url);
        // The keys are the encoded names, so the TreeMap orders them the way the signature base
        // needs; a repeated query name replaces the earlier value.
        Map<String, String> params = new TreeMap<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            params.put(encode(e.getKey()), encode(e.getValue()));
        }
        if (u.getQuery() != null) {
            for (String pair : u.getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                // Query text is decoded and then encoded again, so "q=a+b" is signed as "q=a%20b";
                // a pair without '=' gets an empty value.
                params.put(encode(URLDecoder.decode(kv[0], "UTF-8")), encode(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""));
            }
        }
        StringBuilder paramString = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (paramString.length() > 0) paramString.append('&');
            paramString.append(e.getKey()).append('=').append(e.getValue());
        }
        String baseUrl = u.getProtocol().toLowerCase() + "://" + u.getHost().toLowerCase()
                + (u.getPort() != -1 && u.getPort() != u.getDefaultPort() ? ":" + u.getPort() : "") + u.getPath();
        String signatureBase = "GET&" + encode(baseUrl) + "&" + encode(paramString.toString());

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
        // The signature is added only after signing, so it is not part of its own base string.
        oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(signatureBase.getBytes("UTF-8")), Base64.NO_WRAP));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            // Six is the length of "OAuth ", so a comma goes before every pair but the first.
            if (header.length() > 6) header.append(", ");
            header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    // RFC 3986 percent-encoding
    private static String encode(String s) throws UnsupportedEncodingException {
        // URLEncoder does form encoding; the replacements turn "a b*~" into "a%20b%2A~" instead of
        // "a+b*%7E".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
