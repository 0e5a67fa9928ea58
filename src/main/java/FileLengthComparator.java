import java.io.File;
import java.util.Comparator;

/**
 * Orders files by length, shortest first, so equal lengths sort next to each other.
 */
class FileLengthComparator implements Comparator<File>
{
	public int compare( File first, File second )
	{
		return Long.compare( first.length(),
		                     second.length() );
	}
}
