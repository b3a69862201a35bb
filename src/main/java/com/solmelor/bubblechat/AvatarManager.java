/*
 * Puts avatar bitmaps into ImageViews. It does this through one process-wide instance that keeps
 * an LRU cache of decoded bitmaps, remembers which avatar id each view currently expects, and
 * tracks ids with a pending download. requestAvatarImage records the id a view expects, then
 * either shows the cached bitmap or queues a load on a single background thread. That load decodes
 * a bundled drawable for ids of zero or below, or reads a stored file for positive ids, and offers
 * a download request to ContentManager when a positive id has no file. When the bytes arrive,
 * offerAvatar decodes them and persistAvatarImage saves and caches the bitmap on the same thread.
 * Results return to the main thread through a Handler, which applies a bitmap only to views that
 * still expect that id.
 */
package com.solmelor.bubblechat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.widget.IAvatarSwitcher;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AvatarManager {
    
    private static final String CLASSTAG = AvatarManager.class.getSimpleName();
    
    private static final boolean DEBUG = false;
    
    /**
     * These alpha values are filled from resources by the constructor, so they read 0 until
     * getInstance has been called once.
     */
    public static int AVATAR_ALPHA_ENABLED;
    public static int AVATAR_ALPHA_DISABLED;
    
    public static final int AVATAR_HEIGTH = 64;
    public static final int AVATAR_WIDTH = AVATAR_HEIGTH;
    
    /**
     * Ids of zero or below name bundled drawables; -1 maps to the anonymous avatar.
     */
    public static final int DEFAULT_AVATAR_ID = -1;
    
    private static final Map<Integer, Integer> avatarIdToResourceIdMap;
    static {
        Map<Integer, Integer> initMap = new Hashtable<Integer, Integer>();
        initMap.put(0, R.drawable.avatar_bubble_man);
        
        initMap.put(DEFAULT_AVATAR_ID, R.drawable.avatar_anonymous);
        
        initMap.put(-2, R.drawable.avatar_cat_head);
        
        initMap.put(-3, R.drawable.avatar_robot_head);
        
        initMap.put(-4, R.drawable.avatar_robot_face);
        
        initMap.put(-5, R.drawable.avatar_fruit_banana);
        
        initMap.put(-6, R.drawable.avatar_syringe_green);
        
        initMap.put(-7, R.drawable.avatar_syringe_red);
        
        initMap.put(-8, R.drawable.avatar_biohazard);
        
        initMap.put(-9, R.drawable.avatar_radioactive);
        
        initMap.put(-10, R.drawable.avatar_toxic);
        
        // The map is wrapped as unmodifiable once, with keys 0 down to -10; any put on it throws
        // UnsupportedOperationException.
        avatarIdToResourceIdMap = Collections.unmodifiableMap(initMap);
    }
    public static final Map<Integer, Integer> getAvatarIdToResourceIdMap() {
        return avatarIdToResourceIdMap;
    }
    
    // Weakly references of ImageViews so garbage collection can free the memory
    private Map<ImageView, Integer> mImageViewCache = Collections
            .synchronizedMap(new WeakHashMap<ImageView, Integer>());
    
    /**
     * LruCache's default sizeOf counts each entry as 1, so this cache holds 50 bitmaps and evicts
     * the least recently used one.
     */
    private final LruCache<Integer, Bitmap> mAvatarCache = new LruCache<Integer, Bitmap>(50);
    /**
     * Holds ids whose download has been offered but not yet applied, so each id is requested only
     * once at a time.
     */
    private final Set<Integer> mRequestedAvatarIdSet = Collections.synchronizedSet(new HashSet<Integer>());
    
    /**
     * The Handler is bound to the main looper, so both events below touch views on the UI thread.
     */
    private final Handler mHandler;
    
    private final FileManager mFileManager;
    private final Context mAppContext;
    /**
     * A single thread runs loads and persists one at a time, in the order they were submitted.
     */
    private final ExecutorService mExecutor;
    
    private static AvatarManager mInstance;
    private static final Object mLock = new Object();
    
    // Events
    private static final int EVENT_REQUESTED_AVATAR_HAS_DOWNLOADED = 100;
    private static final int EVENT_REQUESTED_AVATAR_IS_CACHED = EVENT_REQUESTED_AVATAR_HAS_DOWNLOADED + 100;
    
    /**
     * Creates the instance lazily under mLock; the context passed to any later call is ignored.
     */
    public static AvatarManager getInstance(Context context) {
        synchronized (mLock) {
            if (mInstance == null) {
                Logger.i(DEBUG, CLASSTAG, "Initializing@" + System.currentTimeMillis());
                mInstance = new AvatarManager(context);
            }
            return mInstance;
        }
    }
    
    private AvatarManager(final Context context) {
        // Only the application context is kept, not the one the caller passed in.
        mAppContext = context.getApplicationContext();
        mFileManager = new FileManager(mAppContext);
        mExecutor = Executors.newSingleThreadExecutor();
        Resources res = mAppContext.getResources();
        AVATAR_ALPHA_ENABLED = res.getInteger(R.integer.avatar_alpha_enabled);
        AVATAR_ALPHA_DISABLED = res.getInteger(R.integer.avatar_alpha_disabled);
        mHandler = new Handler(mAppContext.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case EVENT_REQUESTED_AVATAR_HAS_DOWNLOADED: {
                        Bitmap avatarBitmap;

                        int avatarId = msg.arg1;

                        // The bitmap is looked up again from the cache rather than carried in the
                        // message.
                        avatarBitmap = mAvatarCache.get(avatarId);

                        // A download only updates views that still expect this id; views that were
                        // recycled to another id are skipped. The id is no longer pending either way.
                        if (mImageViewCache.containsValue(avatarId)) {
                            updateAllImageViewsWithAvatarId(avatarId, avatarBitmap);
                        } else {
                            // No view wants this id any more, so the id is simply dropped from the
                            // pending set; otherwise updateAllImageViewsWithAvatarId drops it.
                            mRequestedAvatarIdSet.remove(avatarId);
                        }

                        break;
                    }
                    
                    case EVENT_REQUESTED_AVATAR_IS_CACHED: {
                        ImageView imageView;
                        int avatarId = msg.arg1;
                        Bitmap avatarBitmap = mAvatarCache.get(avatarId);
                        
                        if(msg.obj != null) {
                            imageView = (ImageView) msg.obj;
                            // Compares against the id the view expects now; if requestAvatarImage
                            // has since pointed the view at another id, the loaded bitmap is not
                            // applied to it.
                            int expectedAvatarId = mImageViewCache.get(imageView);
                            if(expectedAvatarId == avatarId) {
                                imageView.setImageBitmap(avatarBitmap);
                                setAvatarSwitcherTo(imageView);
                            }
                        }
                        break;
                    }
                }
            }
        };
    }
    
    public static int getDefaultAvatarDrawable() {
        return avatarIdToResourceIdMap.get(DEFAULT_AVATAR_ID);
    }
    
    /**
     * Returns a boolean indicating whether or not the avatar was already in the
     * cache
     * 
     * @param avatarId Id is positive for persisted, user avatars with unique
     *            server-attributed identification. Id is negative for
     *            builder-designated, default avatars.
     */
    public boolean requestAvatarImage(int avatarId, ImageView imageView) {
        // Runs on the caller's thread, and the ImageView must not be null.
        boolean isCached = false;
        
        if (imageView == null) {
            throw new IllegalArgumentException("Provided ImageView was null.");
        }
        Logger.v(DEBUG, CLASSTAG, String.format("requestAvatarImage/Id:%s", avatarId));
        
        // put returns the id the view expected before. For example, a recycled row that showed id
        // 5 and is now bound to id 9 is cleared, and its switcher falls back to progress. The
        // Integer is unboxed, so the ids are compared by value.
        Integer previousAvatarId = mImageViewCache.put(imageView, avatarId);
        if (previousAvatarId != null && previousAvatarId != avatarId) {
            imageView.setImageDrawable(null);
            setAvatarSwitcherTo(imageView);
        }

        Bitmap avatarBitmap = mAvatarCache.get(avatarId);
        if (avatarBitmap != null) {
            Logger.v(DEBUG, CLASSTAG, String.format("Avatar/Id:%s/Already Cached.", avatarId));
            imageView.setImageBitmap(avatarBitmap);
            setAvatarSwitcherTo(imageView);
            isCached = true;
        } else {
            // When a download for this id is already pending, nothing is queued; the view waits in
            // mImageViewCache for the download event.
            if (!mRequestedAvatarIdSet.contains(avatarId)) {
                loadAvatarImage(avatarId, imageView);
            }
            // loadAvatarImage only queues work, so this check reflects downloads offered before
            // this call, not the load just queued; it affects only the log.
            if(mRequestedAvatarIdSet.contains(avatarId)) {
                Logger.v(DEBUG, CLASSTAG, String.format("Avatar/Id:%s/Not Present, Requested.", avatarId));
            } else {
                Logger.v(DEBUG, CLASSTAG, String.format("Avatar/Id:%s/Null Bitmap, Not Requested.", avatarId));
            }
        }
        
        return isCached;
    }
    
    private void loadAvatarImage(final int avatarId, final ImageView imageView) {

        // The task runs on the executor thread and reaches views only through the Handler.
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                Logger.v(DEBUG, CLASSTAG, String.format("loadAvatarImage/Id:%s", avatarId));
                Bitmap avatarBitmap = null;

                // A bundled id with no entry, such as -11, leaves the bitmap null; nothing is
                // posted and no download is offered, so the view stays as it is.
                if (avatarId <= 0) {
                    Integer avatarResourceId = avatarIdToResourceIdMap.get(avatarId);
                    if (avatarResourceId != null) {
                        avatarBitmap = BitmapFactory.decodeResource(mAppContext.getResources(), avatarResourceId);
                    }
                } else {
                    avatarBitmap = mFileManager.getAvatarBitmapFromId(avatarId);
                }

                if(avatarBitmap != null) {
                    // The bitmap is cached before the message is sent, so the Handler finds it
                    // when it looks it up.
                    mAvatarCache.put(avatarId, avatarBitmap);
                    Message message = mHandler.obtainMessage();
                    message.what = EVENT_REQUESTED_AVATAR_IS_CACHED;
                    message.obj = imageView;
                    message.arg1 = avatarId;
                    message.sendToTarget();
                }
                
                // A positive id with no stored file is marked pending before the request is
                // offered, so later loads of it skip offering again.
                if (avatarBitmap == null && avatarId > 0) {
                    if(!mRequestedAvatarIdSet.contains(avatarId)) {
                        mRequestedAvatarIdSet.add(avatarId);
                        ClientRequest clientRequest = ClientRequest.newAvatarDownload(avatarId);
                        ContentManager.getInstance(mAppContext).offerClientRequest(clientRequest);
                    }
                }
            }
        });
    }
    
    /**
     * Decodes and persists the given avatar bytes unless the avatar with the
     * given id is already in the AvatarCache.
     * 
     * @param avatarId
     * @param avatarBytes
     * @return Returns true if the avatar bitmap was already in the cache.
     *         Returns false if it was decoded and submitted for persisting.
     * @throws UnsupportedEncodingException if the bytes cannot be decoded
     */
    public boolean offerAvatar(final int avatarId, byte[] avatarBytes) throws UnsupportedEncodingException {
        // If the id is already cached, the bytes are ignored and true is returned; otherwise they
        // are decoded on the caller's thread and saved in the background.
        boolean isRequestedAvatarInCache;
        Bitmap avatarBitmap = mAvatarCache.get(avatarId);
        
        if(avatarBitmap != null) {
            isRequestedAvatarInCache = true;
        } else {
            isRequestedAvatarInCache = false;
            avatarBitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length, null);
            if (avatarBitmap != null) {
                
                persistAvatarImage(avatarId, avatarBitmap);
                
            } else {
                // Bytes that BitmapFactory cannot decode are reported as this exception, and
                // nothing is saved.
                throw new UnsupportedEncodingException("Avatar byte[] could not be decoded to a bitmap.");
            }
        }
        
        return isRequestedAvatarInCache;
    }
    
    private void persistAvatarImage(final int avatarId, final Bitmap avatarBitmap) {
        // Queued behind any earlier loads, the task saves the file, then caches the bitmap. It
        // posts to the Handler only when a download for the id was pending, so an avatar offered
        // without a request is stored without any view being touched.
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                mFileManager.saveAvatarBitmapWithId(avatarBitmap, avatarId);
                mAvatarCache.put(avatarId, avatarBitmap);
                if (mRequestedAvatarIdSet.contains(avatarId)) {
                    Message message = mHandler.obtainMessage();
                    message.what = EVENT_REQUESTED_AVATAR_HAS_DOWNLOADED;
                    message.arg1 = avatarId;
                    message.sendToTarget();
                }
            }
        });
    }
    
    /**
     * This method should be called on UI thread only!
     * 
     * @param avatarId
     * @param avatarBitmap
     */
    protected void updateAllImageViewsWithAvatarId(final int avatarId, Bitmap avatarBitmap) {
        // Iterating a synchronizedMap's entry set requires holding the map's own lock, which the
        // block below takes. The null check covers WeakHashMap keys that have been collected.
        Set<Entry<ImageView, Integer>> entrySet = mImageViewCache.entrySet();
        
        // TODO: does this need to be synchronized in this way?
        synchronized (mImageViewCache) {
            for (Entry<ImageView, Integer> entry : entrySet) {
                if (entry.getValue() == avatarId) {
                    ImageView imageView = entry.getKey();
                    if (imageView != null) {
                        imageView.setImageBitmap(avatarBitmap);
                        setAvatarSwitcherTo(imageView);
                    }
                }
            }
            // Once the id leaves the pending set, a later request for it, for example after
            // eviction from the cache, can queue a fresh load.
            mRequestedAvatarIdSet.remove(avatarId);
        }
    }
    
    /**
     * Shows the avatar when the view has a drawable, and progress otherwise, for example after the
     * clearing in requestAvatarImage. A tag that is not an IAvatarSwitcher is ignored by catching
     * the ClassCastException.
     */
    private static void setAvatarSwitcherTo(ImageView avatar) {
        Logger.i(DEBUG, CLASSTAG, "toggleAvatarSwitcher()");
        Object tag = avatar.getTag();
        if (tag != null) {
            IAvatarSwitcher avatarSwitcher = null;
            try {
                Logger.i(DEBUG, CLASSTAG, "trying: get ViewSwitcher Tag on avatar");
                avatarSwitcher = (IAvatarSwitcher) tag;
                Logger.i(DEBUG, CLASSTAG, "avatar has a ViewSwitcher Tag!");
            } catch (ClassCastException cce) {}
            if (avatarSwitcher != null) {
                Logger.i(DEBUG, CLASSTAG, "setDisplayedChild(AvatarSwitcher.CHILD_INDEX_IMAGE_VIEW);");
                if (avatar.getDrawable() != null) {
                    avatarSwitcher.displayAvatar();
                } else {
                    avatarSwitcher.displayProgress();
                }
            }
        }
    }
    
    /**
     * Clears the set of avatar ids awaiting download.
     */
    public void clearRequestedAvatarIds() {
        // Afterwards, the next load of any cleared id offers a new download. A download already on
        // its way for a cleared id is still saved and cached, but posts no update to waiting
        // views.
        mRequestedAvatarIdSet.clear();
    }

}
