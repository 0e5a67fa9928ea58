/*
 * Static checks that SearchThread applies to a same-length file pair: name filter, trailing path
 * match, non-zero length and byte-for-byte equality. It also converts wildcard patterns to regular
 * expressions.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils
{
	public static boolean isNonZero( File f, boolean matchZeroLengthFiles )
	{
		if ( matchZeroLengthFiles )
			return true;

		return f.length() > 0;
	}


	/**
	 * The pattern is lowercased because isFilterMatch lowercases names before matching. "*"
	 * becomes a reluctant ".*?", "?" becomes ".", and regex metacharacters are escaped. For
	 * example, "*.TXT" becomes ".*?\.txt".
	 */
	public static String wildCardToRegex( String wildcard )
	{
		wildcard = wildcard.toLowerCase();

		// Starts with 10% spare capacity, since escapes and "*" make the result longer than the
		// input.
		StringBuilder s = new StringBuilder( ( wildcard.length() * 110 ) / 100 );
		for (int i = 0, is = wildcard.length(); i < is; i++)
		{
			char c = wildcard.charAt(i);
			switch(c)
			{
				case '*':
					s.append(".*?");
					break;
				case '?':
					s.append(".");
					break;
				// escape special regexp-characters
				case '(': case ')': case '[': case ']': case '$':
				case '^': case '.': case '{': case '}': case '|':
				case '+': case '-':
				case '\\':
					s.append("\\");
					s.append(c);
					break;
				default:
					s.append(c);
					break;
			}
		}
		return(s.toString());
	}


	public static boolean isFilterMatch( File file, File other, Pattern regex )
	{
		// null regex matches by default
		if ( regex == null )
			return true;

		String name;
		Matcher m;

		// Both names must match the whole pattern (matches, not find).
		name = file.getName().toLowerCase();
		m = regex.matcher( name );

		if ( m.matches() == false )
			return false;

		name = other.getName().toLowerCase();
		m = regex.matcher( name );

		if ( m.matches() == false )
			return false;

		return true;
	}


	/**
	 * Returns the path from the n-th separator counting from the end. Example: "C:\a\b\f.txt" with
	 * 2 gives "\b\f.txt"; with 4 it gives null.
	 */
	public static String filePathTail( File file, int numberPathItems )
	{
		String tail = file.getPath();
		int i = tail.length();

		int j;
		for( j=0; j < numberPathItems; j++ )
		{
		    // Stepping back one position before each search skips the separator found on the
		    // previous pass.
		    i--;
		    i = tail.lastIndexOf( File.separator, i );
		    if ( i == -1 )
		    	return null;
		}

	    return tail.substring( i );
	}


	public static boolean isPathMatch( File f,
			                     File orig,
			                     int matchPath )
	{
	    // With 0 there is no path check.
	    if ( matchPath == 0 )
	    	return true;

	    String s1 = FileUtils.filePathTail( f, matchPath );
	    if ( s1 == null )
	    	return false;

	    String s2 = FileUtils.filePathTail( orig, matchPath );
	    if ( s2 == null )
	    	return false;

	    // The tails are compared ignoring case, so "\B\f.txt" equals "\b\F.TXT".
	    return s1.toLowerCase().equals( s2.toLowerCase() );
	}


	public static boolean isDuplicate( File f, File orig )
	{
		// Both buffers are released in the finally block, whether the method returns true, false
		// or by exception.
		Buffer b1 = Buffer.get();
		Buffer b2 = Buffer.get();
		byte[] buff1 = b1.ary;
		byte[] buff2 = b2.ary;
		FileInputStream fis1 = null;
		FileInputStream fis2 = null;

		try
		{
			if ( ( f.isFile() ) && ( orig.isFile() ) && ( f.length() == orig.length() ) )
			{
	            fis1 = new FileInputStream( f );
	            fis2 = new FileInputStream( orig );

	            int got;
	            // readBlock fills the buffer fully unless the end of the file comes first, so
	            // equal files give equal counts on every pass.
	            while( ( got = readBlock( fis1, buff1 ) ) > 0 )
	            {
	            	// if the number of bytes read differs, the
	            	// 2 files are not considered dup's
	            	if ( got != readBlock( fis2, buff2 ) )
	            		return false;

					for( int i=0; i < got; i++ )
	            	  if ( buff1[i] != buff2[i] )
	            		  return false;
	            }

	            // Once f is exhausted, orig must also be at its end; any extra bytes in orig make
	            // the pair differ.
	            return readBlock( fis2, buff2 ) <= 0;
			}
		}
		catch( Exception ie )
		{
			System.out.println( "ERROR " + ie );
			// treat the files as different on any error
			return false;
		}
		finally
		{
		    try
		    {
		        if ( fis1 != null ) fis1.close();
		        if ( fis2 != null ) fis2.close();
		    }
			catch( Exception ie )
			{
				System.out.println( "ERROR " + ie );
			}

			b1.release();
			b2.release();
		}

		// Reached when either path is not a regular file, or the lengths differ.
		return false;
	}


	/**
	 * Loops because one read may return fewer bytes than asked. It returns the bytes gathered,
	 * which is 0 at end of file.
	 */
	private static int readBlock( FileInputStream in, byte[] buff )
		throws IOException
	{
		int total = 0;
		while( total < buff.length )
		{
			int n = in.read( buff, total, buff.length - total );
			if ( n == -1 )
				break;
			total += n;
		}
		return total;
	}



}
