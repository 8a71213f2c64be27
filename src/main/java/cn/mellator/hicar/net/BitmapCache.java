/*
 * Two-level bitmap cache for Volley's ImageLoader. An in-memory LruCache is keyed by the request
 * key and backed by an optional DiskLruCache keyed by that key run through StringUtil.md5. Reads
 * try memory first, then disk, and copy disk hits into memory. Writes go to memory and, when no
 * disk entry exists yet, to disk as PNG. Every disk step is skipped while mDiskLruCache is null.
 */
package cn.mellator.hicar.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import cn.mellator.hicar.utils.DFLog;
import cn.mellator.hicar.utils.StringUtil;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.io.OutputStream;

public class BitmapCache implements ImageLoader.ImageCache {
    private Context mContext;

    private LruCache<String, Bitmap> lruCache;

    private static final String TAG = "BitmapCache";

    private static final int MAX_SIZE = 10 * 1024 * 1024;
    private DiskLruCache mDiskLruCache;
    public BitmapCache(Context context) {
        mContext = context;
        // The memory budget is one eighth of the heap limit in bytes; for example, a 256 MB limit
        // gives 32 MB, checked against the sizes sizeOf reports.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        lruCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Each bitmap is charged its pixel bytes: a 100×100 ARGB_8888 bitmap has 400-byte
                // rows, so it counts as 40,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
        initDiskLruCache();
    }

    @Override
    public Bitmap getBitmap(String key) {

        if (TextUtils.isEmpty(key)) {
            return null;
        }

        if (lruCache.get(key) != null) {
            DFLog.d(TAG, "内存中读取图片");
            return lruCache.get(key);
        }
        String hashKey = StringUtil.md5(key);
        try {
            if(mDiskLruCache != null) {
                DiskLruCache.Snapshot snapShot = mDiskLruCache.get(hashKey);
                Bitmap bitmap = null;
                if (snapShot != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Disk hits decode as RGB_565, two bytes per pixel, so the copy kept in memory
                    // is half the size of an ARGB_8888 one.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeStream(snapShot.getInputStream(0), null, options);
                    snapShot.close();
                    if(bitmap != null) {
                        lruCache.put(key, bitmap);
                    }
                    DFLog.d(TAG, "存储中读取图片");
                }
                return bitmap;
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        lruCache.put(key, bitmap);

        String hashKey = StringUtil.md5(key);
        try{
            // Writes to disk only when no entry exists under the hashed key, so a later put with
            // new pixels for the same key leaves the disk copy unchanged.
            if(mDiskLruCache != null && mDiskLruCache.get(hashKey) == null) {
                DiskLruCache.Editor editor = mDiskLruCache.edit(hashKey);
                if (editor != null) {
                    OutputStream os = editor.newOutputStream(0);
                    boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                    // The editor is committed only if compression succeeded; otherwise abort
                    // discards the partial entry.
                    if (compressed) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                }
                mDiskLruCache.flush();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Clears only the memory layer; disk entries remain, and getBitmap can load them again.
     */
    public void evictAll() {
        lruCache.evictAll();
    }

    private void initDiskLruCache() {
        if(mDiskLruCache != null) {
            mDiskLruCache.isClosed();
        }
    }
}
