/*
 * Orders Files by path, ignoring case, by lowercasing both paths before comparing.
 */
import java.io.File;
import java.util.Comparator;

class FilePathComparator implements Comparator<File>
{
	public int compare( File first, File second )
	{
		return first.getPath().toLowerCase().compareTo(
		           second.getPath().toLowerCase() );
	}
}
