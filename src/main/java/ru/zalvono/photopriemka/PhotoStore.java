/*
 * Keeps the list of suppliers and the photo folders that belong to each one. The supplier list
 * lives in the static parallel arrays IDS and NAMES. It is read at construction from a JSON list
 * in shared preferences, or from the defaults, plus any non-empty supplier folders found on disk.
 * Edits build a map copy, save it, and only then replace the arrays. Photos are first written as
 * ".jpg.pending" files, then promoted to ".jpg" once the JPEG markers check out. Moves and deletes
 * compare canonical paths and are refused while intake export is running or blocked.
 */
package ru.zalvono.photopriemka;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhotoStore {
    /**
     * Shared by every instance, and replaced wholesale by apply, so code that reads these arrays
     * sees the list from the latest load or save.
     */
    static String[] IDS = {"agr","mazda","autokontrakty"};
    static String[] NAMES = {"АГР","Mazda","Автоконтракты"};
    /**
     * Used only when the saved list is absent, unparsable, or yields no valid entries.
     */
    private static final String[] DEFAULT_IDS = {"agr","mazda","autokontrakty"};
    private static final String[] DEFAULT_NAMES = {"АГР","Mazda","Автоконтракты"};
    /**
     * root is originals/active under app files. The prefs file "suppliers" holds a single key,
     * "list".
     */
    private final Context context; private final File root; private final SharedPreferences prefs;
    /**
     * The constructor calls load, so building a second store rereads prefs and overwrites the
     * static arrays.
     */
    PhotoStore(Context context){this.context=context.getApplicationContext();root=new File(context.getFilesDir(),"originals/active");prefs=context.getSharedPreferences("suppliers",Context.MODE_PRIVATE);load();}
    /**
     * An id is 1–32 characters, lowercase only, and may not start with _ or -. For example,
     * "agr_2" passes, while "Agr" and "_x" fail.
     */
    static boolean validId(String id){return id!=null&&id.matches("[a-z0-9][a-z0-9_-]{0,31}");}
    // Saved list (or defaults), plus any non-empty supplier folders that are not in the list yet.
    private void load(){LinkedHashMap<String,String>m=new LinkedHashMap<>();String raw=prefs.getString("list",null);if(raw!=null)try{JSONArray a=new JSONArray(raw);for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);String id=o.getString("id"),name=o.getString("name");if(validId(id)&&!name.trim().isEmpty())m.put(id,name);}}catch(Exception e){m.clear();}if(m.isEmpty())for(int i=0;i<DEFAULT_IDS.length;i++)m.put(DEFAULT_IDS[i],DEFAULT_NAMES[i]);File[]dirs=root.listFiles(File::isDirectory);if(dirs!=null)for(File d:dirs){String[]kids=d.list();if(validId(d.getName())&&kids!=null&&kids.length>0&&!m.containsKey(d.getName()))m.put(d.getName(),d.getName());}apply(m);}
    /**
     * Both arrays come from the same LinkedHashMap, so index i stays aligned in insertion order.
     */
    private static void apply(LinkedHashMap<String,String>m){IDS=m.keySet().toArray(new String[0]);NAMES=m.values().toArray(new String[0]);}
    /**
     * Returns a copy of the list, so callers can change it freely until save applies it.
     */
    private LinkedHashMap<String,String>values(){LinkedHashMap<String,String>m=new LinkedHashMap<>();for(int i=0;i<IDS.length;i++)m.put(IDS[i],NAMES[i]);return m;}
    /**
     * commit writes synchronously. The arrays change only after the write succeeds, so a failure
     * leaves the in-memory list untouched.
     */
    private void save(LinkedHashMap<String,String>m)throws IOException{try{JSONArray a=new JSONArray();for(Map.Entry<String,String>e:m.entrySet()){JSONObject o=new JSONObject();o.put("id",e.getKey());o.put("name",e.getValue());a.put(o);}if(!prefs.edit().putString("list",a.toString()).commit())throw new IOException("Не удалось сохранить поставщиков");apply(m);}catch(JSONException e){throw new IOException(e);}}
    /**
     * The id is lowercased before validation, so "AGR2" becomes "agr2". Names are checked for
     * duplicates without regard to case.
     */
    void addSupplier(String rawName,String rawId)throws IOException{String name=rawName.trim(),id=rawId.trim().toLowerCase(Locale.ROOT);if(name.isEmpty()||name.length()>48||!validId(id))throw new IOException("Имя до 48 символов, код — 1–32 латинских букв, цифр, _ или -");LinkedHashMap<String,String>m=values();if(m.containsKey(id))throw new IOException("Этот код уже используется");for(String n:m.values())if(n.equalsIgnoreCase(name))throw new IOException("Поставщик уже существует");m.put(id,name);save(m);}
    /**
     * put on an existing key keeps its position, so renaming never reorders the list. The
     * supplier's own old name is skipped, which allows a change of case only.
     */
    void renameSupplier(String oldId,String rawName)throws IOException{String name=rawName.trim();if(name.isEmpty()||name.length()>48)throw new IOException("Имя должно содержать от 1 до 48 символов");LinkedHashMap<String,String>m=values();if(!m.containsKey(oldId))throw new IOException("Поставщик не найден");for(Map.Entry<String,String>e:m.entrySet())if(!e.getKey().equals(oldId)&&e.getValue().equalsIgnoreCase(name))throw new IOException("Поставщик уже существует");m.put(oldId,name);save(m);}
    /**
     * dir creates the folder if it is missing, so list is normally non-null. Any file in it,
     * pending ones included, blocks removal.
     */
    void removeSupplier(String id)throws IOException{LinkedHashMap<String,String>m=values();if(m.size()<=1)throw new IOException("Нужен хотя бы один поставщик");File d=dir(id);String[]files=d.list();if(files==null||files.length>0)throw new IOException("Сначала заверши приёмку и проверь незавершённые файлы");if(!d.delete()&&d.exists())throw new IOException("Не удалось удалить пустую папку");m.remove(id);save(m);}
    /**
     * Unknown ids are rejected before any path is built. The second isDirectory check covers the
     * folder appearing between the first check and mkdirs.
     */
    File dir(String id){if(!Arrays.asList(IDS).contains(id))throw new IllegalArgumentException("Unknown supplier");File d=new File(root,id);if(!d.isDirectory()&&!d.mkdirs()&&!d.isDirectory())throw new IllegalStateException("Cannot create storage");return d;}
    /**
     * The name is the id, a millisecond timestamp and a random UUID, so captures in the same
     * millisecond still get distinct names. The suffix is what complete later strips.
     */
    File pending(String id){String t=LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS",Locale.ROOT));return new File(dir(id),id+"_"+t+"_"+UUID.randomUUID()+".jpg.pending");}
    // Drops the ".pending" suffix once the JPEG is whole.
    File complete(File p)throws IOException{if(!validJpeg(p))throw new IOException("Incomplete JPEG");File f=new File(p.getParentFile(),p.getName().substring(0,p.getName().length()-8));if(f.exists()||!p.renameTo(f))throw new IOException("Cannot finalize original");return f;}
    // Checks the SOI marker at the start and the EOI marker at the end.
    static boolean validJpeg(File f){try(RandomAccessFile r=new RandomAccessFile(f,"r")){if(r.length()<4||r.readUnsignedShort()!=0xffd8)return false;r.seek(r.length()-2);return r.readUnsignedShort()==0xffd9;}catch(IOException e){return false;}}
    /**
     * Failures are only counted. The file keeps its ".pending" name and is retried on the next
     * call.
     */
    int recover(){int failed=0;for(String id:IDS){File[]p=dir(id).listFiles((d,n)->n.endsWith(".pending"));if(p!=null)for(File f:p)try{complete(f);}catch(IOException e){failed++;}}return failed;}
    /**
     * Only finished ".jpg" files are listed, in name order. A missing folder gives an empty array.
     */
    static File[]jpgs(File d){File[]f=d.listFiles(x->x.isFile()&&x.getName().endsWith(".jpg"));if(f==null)return new File[0];Arrays.sort(f,Comparator.comparing(File::getName));return f;}
    File[]photos(String id){return jpgs(dir(id));}
    int count(String id){return photos(id).length;}
    static long sum(File[]f){long s=0;for(File x:f)s+=x.length();return s;}
    long bytes(String id){return sum(photos(id));}
    File completedRoot(){return new File(root.getParentFile(),"completed");}
    /**
     * Sorted in reverse lexical order of folder name. Returns empty when completed does not exist.
     */
    File[]completed(){File[]d=completedRoot().listFiles(File::isDirectory);if(d==null)return new File[0];Arrays.sort(d,Comparator.comparing(File::getName).reversed());return d;}
    long completedBytes(){long s=0;for(File d:completed())s+=sum(jpgs(d));return s;}
    long activeBytes(){long s=0;for(String id:IDS)s+=bytes(id);return s;}
    /**
     * Returns false without doing anything when both ids are equal. The source must sit directly
     * in from's folder and carry the from_ prefix, which is swapped: "agr_X.jpg" moved to
     * autokontrakty becomes "autokontrakty_X.jpg".
     */
    boolean move(String from,String to,File source)throws IOException{if(from.equals(to))return false;if(IntakeExport.running||IntakeExport.blocked(this,from)||IntakeExport.blocked(this,to))throw new IOException("Приёмка заблокирована обработкой");String prefix=from+"_";if(!source.getCanonicalFile().getParentFile().equals(dir(from).getCanonicalFile())||!source.getName().startsWith(prefix)||!source.getName().endsWith(".jpg"))throw new IOException("Недопустимый снимок");File target=new File(dir(to),to+"_"+source.getName().substring(prefix.length()));if(target.exists())throw new IOException("Файл с таким именем уже существует");if(!source.renameTo(target))throw new IOException("Не удалось перенести снимок");return true;}
    /**
     * The folder must be either an active supplier folder or a direct child of completed.
     * Completed folders are checked only against running, active ones also against blocked.
     * SmartCamera.forget runs only when the delete succeeds.
     */
    boolean deletePhoto(File folder,File photo)throws IOException{File d=folder.getCanonicalFile(),p=d.getParentFile();boolean done=p.equals(completedRoot().getCanonicalFile()),active=p.equals(root.getCanonicalFile())&&Arrays.asList(IDS).contains(d.getName());if(!done&&!active)throw new IOException("Недопустимая папка");if(IntakeExport.running||active&&IntakeExport.blocked(this,d.getName()))throw new IOException("Приёмка обрабатывается");if(!photo.getCanonicalFile().getParentFile().equals(d)||!photo.getName().endsWith(".jpg"))throw new IOException("Недопустимый снимок");boolean ok=photo.delete();if(ok)SmartCamera.forget(context,photo);return ok;}
    /**
     * Removes the folder only when it is empty and its non-canonical parent equals completedRoot.
     */
    void pruneCompleted(File folder){String[]kids=folder.list();if(kids!=null&&kids.length==0&&folder.getParentFile().equals(completedRoot()))folder.delete();}
}
