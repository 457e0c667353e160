/*
 * Reads transaction history left behind by an older storage format in SharedPreferences and files,
 * and then removes it. The constructor captures the raw manifest and the single-blob preference
 * values once. execute then streams whichever form exists into a TransactionVisitor, preferring
 * the paged manifest over the single JSON value. The clear methods run after execute. They delete
 * only the preference values that still equal the captured ones. They rely on generation and
 * pages, which execute sets, to find page files.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Manifest path: version must be 1 and generation must match [A-Za-z0-9-]+, which keeps separators
 * and dots out of page file names. pages must equal count rounded up to whole 1000-item pages, so
 * count 2500 needs 3 pages and the last page must yield min(1000, 2500-2000)=500 items. size and
 * total are one-element arrays so the writer can report counts back. Any mismatch throws. The
 * single-value path parses text starting with "{" directly. If neither key exists, nothing is
 * visited.
 */
public final class LegacyTransactionStore implements CryptoTask { public final Context context; public final String transactionsJson, manifestJson; public String generation; public long pages; public LegacyTransactionStore(Context c, SharedPreferences p) { context=c; manifestJson=p.getString("transactions_manifest_v2",null); transactionsJson=p.getString("transactions",null);} @Override public final void execute(JsonSink visit) { try { if (manifestJson!=null) { JSONObject m=new JSONObject(BalanceStore.decode(manifestJson)); if(StoreSchema.requireLong(m,"version")!=1)throw new Exception("unknown legacy store"); Object g=m.get("generation"); if(!(g instanceof String)||!((String)g).matches("[A-Za-z0-9-]+"))throw new Exception("invalid legacy generation"); generation=(String)g; pages=StoreSchema.requireLong(m,"pages"); long count=StoreSchema.requireLong(m,"count"); /* each page holds up to 1000 transactions */ if(count<0||pages<0||pages!=count/1000L+((count%1000L==0)?0:1))throw new Exception("invalid legacy manifest"); long[] total=new long[]{0}; for(long page=0;page<pages;page++) { String raw; try(FileInputStream in=new FileInputStream(pageFile(page));ByteArrayOutputStream out=new ByteArrayOutputStream())
{byte[] buffer=new byte[8192];int length;while((length=in.read(buffer))!=-1)out.write(buffer,0,length);raw=new String(out.toByteArray(),StandardCharsets.UTF_8);}int[] size=new int[]{0};DeviceIds.readJson(new StringReader(BalanceStore.decode(raw)),new JsonHistoryWriter(size,total,count,visit));long expected=Math.min(1000,count-page*1000L);if(size[0]!=expected)throw new Exception("incomplete legacy page");} if(total[0]!=count)throw new Exception("incomplete legacy generation");return; } if (transactionsJson!=null) { DeviceIds.readJson(new StringReader(transactionsJson.trim().startsWith("{")?transactionsJson:BalanceStore.decode(transactionsJson)),visit); return; } } catch(Throwable t) { throw rethrow(t); } }
    /**
     * A key is removed only if its current value still equals the one captured at construction, so
     * data rewritten since is kept. The token key is always removed if present. Page files are
     * deleted only when execute loaded a generation and the manifest key is gone after the commit.
     */
    public final void clearLegacyStore(SharedPreferences p) { try { boolean remove=false; SharedPreferences.Editor e=p.edit(); if(transactionsJson!=null&&transactionsJson.equals(p.getString("transactions",null))){e.remove("transactions");remove=true;} if(manifestJson!=null&&manifestJson.equals(p.getString("transactions_manifest_v2",null))){e.remove("transactions_manifest_v2");remove=true;} if(p.contains("transaction_store_token")){e.remove("transaction_store_token");remove=true;} if(remove&&!e.commit())throw new Exception("legacy transaction cleanup failed"); if(generation!=null&&!p.contains("transactions_manifest_v2")) for(long page=0;page<pages;page++)pageFile(page).delete(); } catch(Throwable t) { throw rethrow(t); } }
    /**
     * Unlike clearLegacyStore, this deletes every prefixed page file of any generation, but only
     * when the manifest matched. A page counts as failed only if it still exists after delete
     * returns false.
     */
    public final void clearLegacyStoreWithPages(SharedPreferences p) { try { boolean pages=manifestJson!=null&&manifestJson.equals(p.getString("transactions_manifest_v2",null)); boolean json=transactionsJson!=null&&transactionsJson.equals(p.getString("transactions",null)); boolean remove=false;SharedPreferences.Editor e=p.edit(); if(json){e.remove("transactions");remove=true;} if(pages){e.remove("transactions_manifest_v2");remove=true;} if(p.contains("transaction_store_token")){e.remove("transaction_store_token");remove=true;} if(remove&&!e.commit())throw new Exception("legacy transaction cleanup failed"); if(pages){File[] files=context.getFilesDir().listFiles(); if(files!=null)for(File file:files) if(file.getName().startsWith("transactions_page_v2_")&&file.exists()&&!file.delete()&&file.exists())throw new Exception("legacy transaction page could not be deleted");} } catch(Throwable t) { throw rethrow(t); } }
    /**
     * The name embeds the generation set by execute, so call this only after execute.
     */
    public final File pageFile(long page){return new File(context.getFilesDir(),"transactions_page_v2_"+generation+"_"+page);}
    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
