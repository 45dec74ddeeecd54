/*
 * Decodes album artwork on a background thread into a 25-entry LRU cache of reference-counted
 * bitmaps, and hands cached bitmaps to callers. requestArtwork pushes a request onto a stack and
 * restarts a 300 ms timer whose expiry wakes the decoder thread. The decoder pops the newest
 * request first, decodes the image scaled toward the requested size, caches it under a
 * path-plus-size key and tells the request's listener. getCachedBitmap raises a bitmap's count and
 * releaseBitmap lowers it, and eviction recycles only bitmaps whose count is zero. getInstance
 * returns null until initialize is called and again after stopArtworkCache.
 */
package com.yahoo.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.service.CytevelService;

import cytevel.javacore.models.Song;
import cytevel.javacore.utils.IOUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ArtworkManager {
  public static interface ArtworkDecodedListener {
    public void onArtworkDecoded(String artworkFilePath, int w, int h);
  }

  /**
   * Media-store album art table; getArtwork appends an album id to it.
   */
  private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");

  private static ArtworkManager instance;

  /**
   * The constructor starts the decoder thread and the timer at once.
   */
  public static void initialize(CytevelService attachedContext) {
    instance = new ArtworkManager(attachedContext);
  }

  public static ArtworkManager getInstance() {
    return instance;
  }

  /**
   * cancel only clears the loop flag, so the thread ends after its current decode or after its
   * current wait of up to 10 seconds.
   */
  public static void stopArtworkCache() {
    if (ArtworkManager.instance != null) {
      instance.mDecodingTask.cancel();
      instance = null;
    }
  }

  public class ArtworkDecodingTask implements Runnable {
    /**
     * The count tracks callers holding the bitmap through getCachedBitmap, and the eviction hook
     * reads it to decide whether recycling is allowed.
     */
    protected class ReferenceCountBitmap {
      protected Bitmap bitmap;
      private int reference;

      protected ReferenceCountBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.reference = 0;
      }

      protected synchronized void increment() {
        reference++;
      }

      protected synchronized void decrement() {
        reference--;
      }

      protected synchronized int getRefCount() {
        return reference;
      }
    }

    private final Lock mLock = new ReentrantLock();
    private final Condition mCondition = mLock.newCondition();
    private boolean isRunning = true;
    /**
     * Keys come from ArtworkElement.toString, and at most 25 entries are kept.
     */
    private final LRUCache<String, ReferenceCountBitmap> cache =
        new LRUCache<String, ReferenceCountBitmap>(25) {
          @Override
          public synchronized void onRemove(Map.Entry<String, ReferenceCountBitmap> eldest) {
            // A held bitmap (count above zero) leaves the cache but is not recycled, so holders
            // can keep drawing it.
            if (eldest.getValue().getRefCount() == 0) {
              eldest.getValue().bitmap.recycle();
            }
          }
        };

    @Override
    public void run() {
      // Background priority keeps decoding from competing with the UI thread.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      while (isRunning) {
        IArtworkElement element = null;
        // The stack is LIFO, so the most recent request is decoded first. This thread is the only
        // one that pops.
        if (!mStack.isEmpty()) {
          element = mStack.pop();
        }
        if (element != null) {
          String key = element.toString();
          // A request with a null path is dropped, and its listener is never called.
          if (element.getPath() != null) {
            ReferenceCountBitmap rBitmap = this.cache.get(key);
            Bitmap bitmap = null;
            if (rBitmap != null) {
              bitmap = rBitmap.bitmap;
            }
            // On a cache miss the image is decoded. A failed decode returns null, so nothing is
            // cached and the listener is not called.
            if (bitmap == null) {
              bitmap =
                  getBitmap(element.getPath(), element.getWidth(),
                      element.getHeight());
              if (bitmap != null) {
                // Put under the manager's lock, so an eviction cannot recycle a bitmap between
                // getCachedBitmap's lookup and its raised count.
                synchronized (ArtworkManager.this) {
                  this.cache.put(key, new ReferenceCountBitmap(bitmap));
                }
                element.getListener().onArtworkDecoded(element.getPath(),
                    element.getWidth(), element.getHeight());
              }
            } else {
              // On a cache hit the listener is told at once, with no decoding.
              element.getListener().onArtworkDecoded(element.getPath(),
                  element.getWidth(), element.getHeight());
            }
          }
        } else {
          // With nothing queued, the thread waits until awake signals it or 10 seconds pass. An
          // interrupt simply resumes the loop.
          mLock.lock();
          try {
            mCondition.await(10, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            // Nothing to do
          } finally {
            mLock.unlock();
          }
        }
      }
    }

    /**
     * Condition.signalAll must be called while holding the lock that created the condition.
     */
    public void awake() {
      mLock.lock();
      mCondition.signalAll();
      mLock.unlock();
    }

    public void cancel() {
      isRunning = false;
    }
  }

  private class ArtworkElement implements IArtworkElement {
    private final String path;
    private final ArtworkDecodedListener listener;
    private final int height;
    private final int width;

    public ArtworkElement(String path, int width, int height, ArtworkDecodedListener listener) {
      this.path = path;
      this.listener = listener;
      this.height = height;
      this.width = width;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      // This is the cache key: path "/a.jpg" at 100 by 80 gives "/a.jpg10080".
      return path + String.valueOf(width) + String.valueOf(height);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.yahoo.util.ArtworkManager.IArtworkElement#getHeight()
     */
    @Override
    public int getHeight() {
      return height;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.yahoo.util.ArtworkManager.IArtworkElement#getListener()
     */
    @Override
    public ArtworkDecodedListener getListener() {
      return listener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.yahoo.util.ArtworkManager.IArtworkElement#getPath()
     */
    @Override
    public String getPath() {
      return path;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.yahoo.util.ArtworkManager.IArtworkElement#getWidth()
     */
    @Override
    public int getWidth() {
      return width;
    }
  }

  private final Context mContext;
  /**
   * Callers push onto this stack and the decoder thread pops from it.
   */
  private final Stack<IArtworkElement> mStack;
  private final ArtworkDecodingTask mDecodingTask;
  /**
   * This timer is replaced on every request, because a cancelled Timer cannot be reused.
   */
  private Timer mTimer;

  private ArtworkManager(Context attachedContext) {
    mContext = attachedContext;
    mStack = new Stack<IArtworkElement>() {

      private static final long serialVersionUID = -3466698343046354004L;

      /*
       * @see java.util.Stack#push(java.lang.Object)
       */
      @Override
      public synchronized IArtworkElement push(IArtworkElement object) {
        return super.push(object);
      }
    };
    mDecodingTask = new ArtworkDecodingTask();
    new Thread(mDecodingTask).start();
    mTimer = new Timer();
  }

  public Bitmap getBitmap(String coverArt, int width, int height) {
    Bitmap bm = null;
    InputStream in = null;
    BitmapFactory.Options o = new BitmapFactory.Options();
    try {
      if (coverArt != null) {
        ContentResolver cr = mContext.getContentResolver();
        String artWrokFilePath;
        if (coverArt.startsWith("content://")) {
          artWrokFilePath = coverArt;
        } else {
          artWrokFilePath =
              "file://" + CytevelApplication.getStorageDir() + coverArt;
        }
        in = cr.openInputStream(Uri.parse(artWrokFilePath));
        if (in != null) {
          o.inJustDecodeBounds = true;
          BitmapFactory.decodeStream(in, null, o);
          // The bounds pass consumed the stream, so it is closed and opened again for the real
          // decode.
          in.close();
          in = cr.openInputStream(Uri.parse(artWrokFilePath));
          // A 1000x800 source with a 100x100 target gives max(10, 8) = 10. A source smaller than
          // the target gives 0, which the decoder treats as 1, meaning no downscaling.
          o.inSampleSize = Math.max(o.outWidth / width, o.outHeight / height);
          o.inJustDecodeBounds = false;
          bm = BitmapFactory.decodeStream(in, null, o);
        }
      }
    } catch (IOException e) {
      // TODO Manage the exception right
      // Nothing to do unable to read the file
    } catch (OutOfMemoryError oe) {
      // TODO Manage the exception right
    } finally {
      IOUtil.close(in);
    }
    return bm;
  }

  /**
   * This synchronizes on the manager, the same monitor the decoder holds while putting, so an
   * entry cannot be evicted and recycled between the lookup and the increment. It returns null on
   * a miss. A returned bitmap stays unrecyclable by eviction until releaseBitmap lowers its count
   * back to zero.
   */
  public synchronized Bitmap getCachedBitmap(String cover, int width, int height) {
    Bitmap bitmap = null;
    // No listener is needed here, because the element only builds the lookup key.
    ArtworkElement element = new ArtworkElement(cover, width, height, null);
    ArtworkDecodingTask.ReferenceCountBitmap rBitmap = mDecodingTask.cache.get(element.toString());
    if (rBitmap != null) {
      rBitmap.increment();
      bitmap = rBitmap.bitmap;
    }
    return bitmap;
  }

  /**
   * This scans every cached entry and decrements each one holding this bitmap. A bitmap no longer
   * in the cache is left unchanged.
   */
  public synchronized void releaseBitmap(Bitmap bitmap) {
    // TODO Find the better way to release elements
    for (Map.Entry<String, ArtworkDecodingTask.ReferenceCountBitmap> entry : mDecodingTask.cache.getAll()) {
      ArtworkDecodingTask.ReferenceCountBitmap rBitmap = entry.getValue();
      if (rBitmap.bitmap.equals(bitmap)) {
        rBitmap.decrement();
      }
    }
  }

  public void requestArtwork(String path, int w, int h, ArtworkDecodedListener listener) {
    requestArtwork(new ArtworkElement(path, w, h, listener));
  }

  /**
   * Each call cancels the pending wake-up and schedules a new one. A burst of requests therefore
   * wakes the decoder once, 300 ms after the last request.
   */
  private synchronized void requestArtwork(IArtworkElement element) {
    mStack.push(element);
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        if (mDecodingTask != null) {
          mDecodingTask.awake();
        }
      }
    };
    mTimer.cancel();
    mTimer = new Timer();
    mTimer.schedule(task, 300);
  }

  /**
   * Returns the album art URI as a string when the media store can open a stream for that album.
   * Ids of 0 or below, and a FileNotFoundException, give null. The bounds decode result is not
   * checked, so any openable entry yields its URI.
   */
  public static String getArtwork(Context context, int albumId) {
    if (albumId > 0) {
      Uri artworkUri = ContentUris.withAppendedId(ARTWORK_URI, albumId);
      InputStream in = null;
      try {
        ContentResolver cr = context.getContentResolver();
        in = cr.openInputStream(artworkUri);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, o);
        return artworkUri.toString();
      } catch (FileNotFoundException e) {
        return null;
      } finally {
        IOUtil.close(in);
      }
    }
    return null;
  }

  /**
   * The album's getAdditional string is parsed as a media-store album id; "42" leads to
   * getArtwork(ctx, 42). A null album, a null id or a non-numeric id gives false.
   */
  public static boolean isEmbeddedArtworkAvailable(Context ctx, Song song) {
    String id;
    if (song.getAlbum() != null) {
      id = song.getAlbum().getAdditional();
    } else {
      id = null;
    }
    if (id != null) {
      try {
        int album_id = Integer.valueOf(id);
        if (getArtwork(ctx, album_id) != null) {
          return true;
        }
      } catch (NumberFormatException e) {
        // Nothing to do if the string can't be converted to album id
      }
    }
    return false;
  }

  private interface IArtworkElement {
    public int getHeight();

    public ArtworkDecodedListener getListener();

    public String getPath();

    public int getWidth();
  }
}
