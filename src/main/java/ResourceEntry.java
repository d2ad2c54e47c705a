/**
 * A numbered resource opened by Platform.openResource: its bytes, dropped by the caller once read.
 */
public class ResourceEntry
{
    public byte[] data;
}
