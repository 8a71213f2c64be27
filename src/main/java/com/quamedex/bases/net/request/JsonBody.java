/*
 * Supplies a JSON string as a request body, encoded in UTF-8, with a content type that names the
 * same charset.
 */
package com.quamedex.bases.net.request;

import java.nio.charset.Charset;

/**
 * JSON 格式的 body
 */
public class JsonBody implements IRequestBodyProvider {
    private final String mJson;
    private final String mCharset;

    public JsonBody(String json) {
        mJson = json;
        mCharset = "UTF-8";
    }

    public String getCharset() {
        return mCharset;
    }

    @Override
    public byte[] body() {
        // Encodes on every call from the same mCharset that contentType() names, so bytes and
        // header agree; the JSON string must not be null here.
        return mJson.getBytes(Charset.forName(mCharset));
    }

    @Override
    public String contentType() {
        return "application/json; charset=" + mCharset;
    }
}
