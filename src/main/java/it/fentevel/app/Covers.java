/*
 * Loads post cover images into list ImageViews off the main thread. show cancels the view's
 * previous request, shows the launcher icon, and uses the memory cache or queues a decode that
 * prefers a bundled cover and otherwise downsamples the post's first slide. Each view carries its
 * pending Future and the path it wants as tags; the result is posted back to the main thread and
 * applied only if that path is still wanted. close stops the pool and empties the cache.
 */
package it.fentevel.app;

import java.io.IOException;

final class Covers {
  /**
   * Three threads with a queue of 18; when the queue is full the oldest waiting request is
   * dropped, so fast scrolling keeps only recent covers.
   */
  private final java.util.concurrent.ThreadPoolExecutor worker=new java.util.concurrent.ThreadPoolExecutor(
    3,3,10,java.util.concurrent.TimeUnit.SECONDS,new java.util.concurrent.ArrayBlockingQueue<>(18),
    new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * The cache is measured in bitmap bytes, capped at 8 MiB.
   */
  private final android.util.LruCache<String,android.graphics.Bitmap>cache=new android.util.LruCache<>(8*1024*1024){
    protected int sizeOf(String key,android.graphics.Bitmap value){return value.getByteCount();}
  };
  private final android.os.Handler main=new android.os.Handler(android.os.Looper.getMainLooper());

  void show(android.widget.ImageView view,Catalog item){
    Object previous=view.getTag();
    if(previous instanceof java.util.concurrent.Future<?>)((java.util.concurrent.Future<?>)previous).cancel(false);
    // The view is reset before any lookup so a recycled row never keeps the previous post's cover.
    view.setTag(null);view.setTag(R.id.cover_path,null);view.setImageResource(R.mipmap.ic_launcher);String path=item.coverPath();view.setContentDescription(null);if(path==null)return;
    android.graphics.Bitmap hit=cache.get(path);if(hit!=null){view.setImageBitmap(hit);return;}
    android.content.Context application=view.getContext().getApplicationContext();view.setTag(R.id.cover_path,path);
    view.setTag(worker.submit(()->{
      try{android.graphics.Bitmap prepared=cache.get(path);
        if(prepared==null){String name="cover-"+Catalog.hash(path)+".jpg";
          try(java.io.InputStream source=application.getAssets().open(name)){prepared=android.graphics.BitmapFactory.decodeStream(source);}
          catch(IOException ignored){byte[]data=item.slide(application,path);
            android.graphics.BitmapFactory.Options bounds=new android.graphics.BitmapFactory.Options();bounds.inJustDecodeBounds=true;android.graphics.BitmapFactory.decodeByteArray(data,0,data.length,bounds);
            // Doubles the sample until the longest side fits 430 pixels: 1350 gives 1350, 675,
            // then 337 at sample 4.
            int sample=1;while(Math.max(bounds.outWidth,bounds.outHeight)/sample>430)sample*=2;
            android.graphics.BitmapFactory.Options options=new android.graphics.BitmapFactory.Options();options.inSampleSize=sample;prepared=android.graphics.BitmapFactory.decodeByteArray(data,0,data.length,options);}
          if(prepared==null)return;cache.put(path,prepared);}
        android.graphics.Bitmap result=prepared;
        // The view may have been recycled for another post meanwhile
        main.post(()->{if(path.equals(view.getTag(R.id.cover_path)))view.setImageBitmap(result);});
      }catch(IOException ignored){}
    }));
  }
  void close(){worker.shutdownNow();cache.evictAll();}
}
