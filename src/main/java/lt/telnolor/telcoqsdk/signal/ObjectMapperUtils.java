/*
 * Shared helpers: a lazily built Jackson mapper that omits null fields and ignores unknown
 * properties, human-readable byte counts, and closing a resource without throwing.
 */
package lt.telnolor.telcoqsdk.signal;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.Closeable;

public class ObjectMapperUtils
{
    private static ObjectMapper mapper;
    
    public static ObjectMapper getMapper()
    {
        if (mapper == null)
        {
            mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        }
        
        return mapper;
    }
    
    public static String formatBytes(long bytes, boolean si) 
    {
        int unit = si ? 1000 : 1024;
        // Values below one unit, including negatives, print as plain bytes; this also keeps exp at
        // 1 or more below.
        if (bytes < unit)
        {
            return bytes + " B";
        }
        
        // exp is the largest power of unit not above bytes. With 1024, 1536 gives exp 1, prefix Ki
        // and 1.5 KiB; with 1000 it gives 1.5 kB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    /**
     * A null closeable is ignored, and a failure in close is printed rather than thrown.
     */
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable != null) 
        {
            try 
            {
                closeable.close();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }
    
}
