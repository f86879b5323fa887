/*
 * Turns the site's JSON list of posts into sorted Catalog entries and manages where their data is
 * kept. parse builds one entry per published post; each entry flattens its media, hashes its
 * content into an edition key, and keeps references only from evidence that matches that key.
 * local reads the saved catalog or the bundled gzip copy, while refresh downloads a new one and
 * commits it only once it parses; fetch and read cap every download. Slides are looked up in the
 * edition folder, then in bundled assets, then on the network, and save fills that folder before
 * writing its completion marker.
 */
package it.fentevel.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
  static final String ORIGIN="https://fentevel.it";
  /**
   * TOPICS and NAMES are matched by index, so they must stay the same length and order; an unknown
   * or empty category falls back to NAMES[0].
   */
  static final String[] TOPICS={"medicina","dermatologia","prevenzione","cardiologia","neurologia","muscoli","respiratorio","digerente","farmaci"};
  static final String[] NAMES={"Medicina generale","Dermatologia","Prevenzione","Cuore e circolazione","Neurologia","Muscoli e articolazioni","Apparato respiratorio","Apparato digerente","Farmaci e curiosità"};
  static final class Media{final String kind,path;Media(String kind,String path){this.kind=kind;this.path=path;}}
  /**
   * search holds the accent-free, lower-cased text that matches scans; edition is the hex digest
   * computed below and also names the slide folder.
   */
  final String id,title,slug,instagram,category,topic,caption,description,date,note,search,edition;
  final long created;
  final boolean nonClinical;
  final List<Media>media=new ArrayList<>();
  final List<JSONObject>refs=new ArrayList<>();
  Catalog(JSONObject item)throws Exception{
    id=item.getString("id");title=item.getString("title");slug=item.getString("slug");instagram=instagramURL(item.optString("url"));
    category=item.optString("category");int topicIndex=Arrays.asList(TOPICS).indexOf(category);topic=topicIndex<0?NAMES[0]:NAMES[topicIndex];
    caption=item.optString("caption");description=item.optString("description");date=item.optString("publishedAt");created=item.optLong("created");
    note=item.optString("editorialNote","");
    search=normalize(title+" "+topic+" "+caption+" "+description+" "+item.optString("searchText")+" "+item.optString("tags"));
    JSONArray mediaItems=item.optJSONArray("media");
    // A non-empty media array is used as given; otherwise images come first and an optional video
    // is placed among them.
    if(mediaItems!=null&&mediaItems.length()>0)for(int index=0;index<mediaItems.length();index++){
      JSONObject value=mediaItems.getJSONObject(index);media.add(new Media(value.getString("kind"),value.getString("url")));
    } else {
      JSONArray images=item.optJSONArray("images");
      if(images!=null)for(int index=0;index<images.length();index++)media.add(new Media("image",images.getString(index)));
      String videoPath=item.optString("video","");
      if(!videoPath.isEmpty()&&!item.isNull("video")){
        // With no videoIndex the images are dropped and the video stands alone; otherwise the
        // index is clamped to 0..size, so with 3 images an index of 5 puts the video at position 3
        // and -1 puts it first.
        if(item.isNull("videoIndex"))media.clear();
        media.add(Math.max(0,Math.min(item.optInt("videoIndex"),media.size())),new Media("video",videoPath));
      }
    }
    // Length-prefixed SHA-256 over the content fields identifies this edition of the post
    List<String>fields=new ArrayList<>(Arrays.asList(title,description,caption,item.optString("searchText")));
    // Kinds and paths are hashed in list order, so replacing or reordering a slide gives a new
    // edition and therefore a new slide folder.
    for(Media element:media){fields.add(element.kind);fields.add(element.path);}
    MessageDigest digest=MessageDigest.getInstance("SHA-256");
    for(String field:fields){byte[]bytes=field.getBytes(StandardCharsets.UTF_8);
      // The prefix keeps field boundaries in the hash: ("ab","c") feeds "2:ab1:c" while ("a","bc")
      // feeds "1:a2:bc".
      digest.update((bytes.length+":").getBytes(StandardCharsets.US_ASCII));digest.update(bytes);}
    edition=hex(digest.digest());
    // Evidence is trusted only when it refers to this exact post, revision and content
    JSONObject evidence=item.optJSONObject("evidence");
    // The defaults differ (-1 against -2), so a revision missing on both sides never counts as
    // equal.
    boolean verified=evidence!=null&&id.equals(evidence.optString("postID"))&&item.optInt("revision",-1)==evidence.optInt("revision",-2)&&edition.equals(evidence.optString("contentDigest"));
    nonClinical=verified&&"nonMedical".equals(evidence.optString("classification"));
    JSONArray references=verified?evidence.optJSONArray("references"):null;
    Set<String>known=new HashSet<>();
    if(references!=null)for(int index=0;index<references.length();index++){
      JSONObject value=references.optJSONObject(index);
      // References with a repeated url are skipped, keeping the first occurrence.
      if(value!=null&&validReference(value)&&known.add(value.optString("url")))refs.add(value);
    }
  }
  static boolean validReference(JSONObject value){
    // All five fields must be non-blank before the url itself is checked.
    for(String key:new String[]{"title","scope","publisher","language","url"})if(value.optString(key).trim().isEmpty())return false;
    try{java.net.URI link=new java.net.URI(value.getString("url"));String host=link.getHost();
      // The url must use https with no user info and the default or 443 port; the host needs a dot
      // and at least one letter, so an all-digit dotted address fails; the path must be longer
      // than "/".
      return "https".equals(link.getScheme())&&link.getUserInfo()==null&&(link.getPort()==-1||link.getPort()==443)
        &&host!=null&&host.contains(".")&&host.matches(".*[A-Za-z].*")&&!host.endsWith(".local")&&!host.endsWith(".localhost")
        &&link.getPath()!=null&&link.getPath().length()>1;
    }catch(Exception ignored){return false;}
  }
  boolean matches(String query){
    // Every whitespace-separated part of the query must appear in search; an empty query splits
    // into one "" part, which every entry contains, so it matches all posts.
    for(String part:normalize(query).split("\\s+"))if(!search.contains(part))return false;
    return true;
  }
  static String normalize(String value){
    // NFD splits accented letters into base letter plus mark, and the marks are then removed, so
    // "Caffè" becomes "caffe".
    return java.text.Normalizer.normalize(value,java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+","").toLowerCase(java.util.Locale.ITALIAN);
  }
  static String hex(byte[] value){char[]symbols="0123456789abcdef".toCharArray();char[]output=new char[value.length*2];
    // Each byte becomes two lowercase digits: 0xAB is 171, which gives symbols[10] and
    // symbols[11], "ab".
    for(int index=0;index<value.length;index++){int byteValue=value[index]&255;output[index*2]=symbols[byteValue>>>4];output[index*2+1]=symbols[byteValue&15];}
    return new String(output);
  }
  static String hash(String value){
    try{return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));}
    catch(Exception unreachable){throw new IllegalStateException(unreachable);}
  }
  static String instagramURL(String value){
    try{java.net.URI link=java.net.URI.create(value);String host=link.getHost();if("https".equalsIgnoreCase(link.getScheme())&&link.getUserInfo()==null
      &&(link.getPort()==-1||link.getPort()==443)&&("www.instagram.com".equalsIgnoreCase(host)||"instagram.com".equalsIgnoreCase(host))
      &&link.getPath()!=null&&link.getPath().matches("/(p|reel|tv)/[A-Za-z0-9_-]+/?"))return "https://www.instagram.com"+link.getPath();}catch(IllegalArgumentException ignored){}
    return "";
  }
  /**
   * The first image is the cover; null when the post has only videos or no media.
   */
  String coverPath(){for(Media element:media)if("image".equals(element.kind))return element.path;return null;}
  static String mediaURL(String path)throws IOException{
    try{java.net.URI link=java.net.URI.create(ORIGIN+"/").resolve(path).normalize();
      String route=link.getPath();
      if("https".equals(link.getScheme())&&ORIGIN.substring(8).equalsIgnoreCase(link.getHost())&&link.getUserInfo()==null
        &&(link.getPort()==-1||link.getPort()==443)&&route!=null&&(route.startsWith("/api/media/")||route.startsWith("/assets/"))&&!route.contains("/../"))return link.toString();
    }catch(IllegalArgumentException failure){throw new IOException(failure);}
    throw new IOException("Indirizzo media non valido");
  }
  static byte[] read(java.io.InputStream source,int limit)throws IOException{
    try(source;java.io.ByteArrayOutputStream output=new java.io.ByteArrayOutputStream()){
      byte[]buffer=new byte[32768];int count;
      // The size is checked before each write, so the stream fails as soon as the total would pass
      // limit; the source is closed either way.
      while((count=source.read(buffer))!=-1){if(output.size()+count>limit)throw new IOException("File troppo grande");output.write(buffer,0,count);}
      return output.toByteArray();
    }
  }
  static byte[] fetch(String address,boolean binary)throws IOException{
    HttpURLConnection connection=(HttpURLConnection)new URL(address).openConnection();
    // Redirects are not followed, so any 3xx reply fails the HTTP_OK check.
    try{connection.setConnectTimeout(12000);connection.setReadTimeout(30000);connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept",binary?"image/*":"application/json");
      connection.setRequestProperty("User-Agent","FenteVel-Android/1.0.1");
      if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("Risposta del server "+connection.getResponseCode());
      if(binary&&!Objects.toString(connection.getContentType(),"").startsWith("image/"))throw new IOException("Formato immagine non valido");
      // Images may reach 30 MiB and catalog JSON 25 MiB.
      return read(connection.getInputStream(),binary?30*1024*1024:25*1024*1024);
    }finally{connection.disconnect();}
  }
  static List<Catalog> parse(byte[] data)throws Exception{
    JSONArray array=new JSONArray(new String(data,StandardCharsets.UTF_8));List<Catalog>posts=new ArrayList<>();Set<String>known=new HashSet<>();
    // Only published items are kept, and only the first item with a given id; a constructor
    // failure on any kept item fails the whole parse.
    for(int index=0;index<array.length();index++){JSONObject item=array.getJSONObject(index);if("published".equals(item.optString("status"))&&known.add(item.getString("id")))posts.add(new Catalog(item));}
    // The comparator orders by date string, then by created, and the reversal puts the newest
    // first, which NewsJob depends on.
    posts.sort(Comparator.comparing((Catalog item)->item.date).thenComparingLong(item->item.created).reversed());return posts;
  }
  static List<Catalog> local(android.content.Context context)throws Exception{
    try{File file=new File(context.getFilesDir(),"catalogo.json");
      long installed=context.getPackageManager().getPackageInfo(context.getPackageName(),0).lastUpdateTime;
      // A saved file older than the latest install or update is skipped by jumping to the catch,
      // which also handles a missing or unparsable file by using the bundled copy.
      if(file.lastModified()<installed)throw new FileNotFoundException("Nuova edizione inclusa");
      return parse(new android.util.AtomicFile(file).readFully());}
    catch(Exception ignored){return parse(read(new GZIPInputStream(context.getAssets().open("catalogo-iniziale.json.gz")),25*1024*1024));}
  }
  static List<Catalog> refresh(android.content.Context context)throws Exception{
    // Parsing comes before the write, so a broken or empty download never replaces the saved
    // catalog.
    byte[]data=fetch(ORIGIN+"/api/posts",false);List<Catalog>posts=parse(data);if(posts.isEmpty())throw new IOException("Catalogo senza contenuti pubblicati");
    // Locking the class lets only one refresh in the process write the file at a time; failWrite
    // leaves the previous file in place.
    synchronized(Catalog.class){android.util.AtomicFile committed=new android.util.AtomicFile(new File(context.getFilesDir(),"catalogo.json"));
      java.io.FileOutputStream output=committed.startWrite();try{output.write(data);committed.finishWrite(output);}catch(Exception failure){committed.failWrite(output);throw failure;}}
    return posts;
  }
  /**
   * Folders are keyed by hashed id and edition, so changed content never reuses slides saved for
   * an earlier edition.
   */
  File folder(android.content.Context context){return new File(new File(context.getFilesDir(),"slide"),hash(id)+"/"+edition);}
  boolean available(android.content.Context context){return new File(folder(context),"complete").isFile();}
  byte[] slide(android.content.Context context,String path)throws IOException{
    // Files are named by the hash of the media path, both in the folder and in bundled slide
    // assets.
    String fingerprint=hash(path);File stored=new File(folder(context),fingerprint);
    if(stored.isFile())return java.nio.file.Files.readAllBytes(stored.toPath());
    try{return read(context.getAssets().open("slide-"+fingerprint+".jpg"),30*1024*1024);}
    catch(FileNotFoundException missing){return fetch(mediaURL(path),true);}
  }
  void save(android.content.Context context)throws IOException{
    File directory=folder(context);
    if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Spazio non disponibile");
    for(Media element:media){
      if(!element.kind.equals("image"))continue;
      File output=new File(directory,hash(element.path));if(output.isFile())continue;
      byte[]data=slide(context,element.path);if(data.length==0)throw new IOException("Slide vuota");
      // Writing to a temporary file and then moving it means a partly written slide never carries
      // the final name; the delete in finally clears the temporary file when the write or move
      // fails.
      File temporary=File.createTempFile("download",".part",directory);
      try{java.nio.file.Files.write(temporary.toPath(),data);
        java.nio.file.Files.move(temporary.toPath(),output.toPath(),java.nio.file.StandardCopyOption.REPLACE_EXISTING);}
      finally{temporary.delete();}
    }
    // The marker is written only after every image is stored, so available stays false if any
    // slide failed.
    new File(directory,"complete").createNewFile();
  }
  static void remove(File path){
    // Children are deleted depth first, because a directory must be empty before delete can remove
    // it; for a plain file listFiles gives null.
    File[]children=path.listFiles();if(children!=null)for(File child:children)remove(child);path.delete();
  }
}
