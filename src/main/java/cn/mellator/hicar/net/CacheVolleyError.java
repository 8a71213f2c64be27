/*
 * Error that keeps the original failure and a NetworkResponse rebuilt from a cached entry, both as
 * public final fields.
 */
package cn.mellator.hicar.net;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class CacheVolleyError extends VolleyError {

    public final Exception e;
    public final NetworkResponse cache ;

    public CacheVolleyError(Exception e, NetworkResponse cache){
        this.e = e ;
        this.cache = cache;
    }
}
