/*
 * Tests FileUtils' static helpers: byte comparison of files written to a temporary folder,
 * wildcard-to-regex conversion and the name filter, path tails and path matching at a given depth,
 * and the zero-length check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write( String name, byte[] data ) throws Exception
	{
		File file = tmp.newFile( name );
		Files.write( file.toPath(), data );
		return file;
	}

	@Test
	public void contentsAreComparedOverEveryBlock() throws Exception
	{
		// 2 × 4096 + 100 = 8292 bytes, so the data runs past two full 4096-byte blocks and ends in
		// a partial one.
		byte[] data = new byte[ 4096 * 2 + 100 ];
		for( int i=0; i < data.length; i++ )
			data[i] = (byte)i;

		File original = write( "original", data );
		File same     = write( "same", data.clone() );

		byte[] lastBlockDiffers = data.clone();
		// Only the final byte changes, so the difference lies past both full blocks.
		lastBlockDiffers[ data.length - 1 ]++;
		File differs = write( "differs", lastBlockDiffers );

		// Same bytes plus one more, so the files differ only in length.
		File longer = write( "longer", Arrays.copyOf( data, data.length + 1 ) );

		assertTrue(  FileUtils.isDuplicate( same,     original ) );
		assertFalse( FileUtils.isDuplicate( differs,  original ) );
		assertFalse( FileUtils.isDuplicate( original, longer ) );
	}

	@Test
	public void wildCardBecomesALowercaseRegex()
	{
		// "?" must match exactly one character ("fle.txt" fails), "*" any run ("file12.txt"
		// passes), the dot only itself ("file1xtxt" fails), and the pattern is lowercase.
		Pattern pattern = Pattern.compile( FileUtils.wildCardToRegex( "F?le*.TXT" ) );

		assertTrue(  pattern.matcher( "file12.txt" ).matches() );
		assertTrue(  pattern.matcher( "fxle.txt" ).matches() );
		assertFalse( pattern.matcher( "fle.txt" ).matches() );
		assertFalse( pattern.matcher( "file1xtxt" ).matches() );

		// both names must pass the filter
		assertTrue(  FileUtils.isFilterMatch( new File( "FILE1.TXT" ), new File( "file2.txt" ), pattern ) );
		assertFalse( FileUtils.isFilterMatch( new File( "file1.txt" ), new File( "file2.doc" ), pattern ) );
	}

	@Test
	public void pathTailCountsSeparatorsFromTheEnd()
	{
		String s = File.separator;
		File file = new File( "x" + s + "b" + s + "f.txt" );

		// x/b/f.txt has two separators, so asking for three gives null.
		assertEquals( s + "f.txt",           FileUtils.filePathTail( file, 1 ) );
		assertEquals( s + "b" + s + "f.txt", FileUtils.filePathTail( file, 2 ) );
		assertNull( FileUtils.filePathTail( file, 3 ) );

		File sameParent  = new File( "y" + s + "B" + s + "F.TXT" );
		File otherParent = new File( "y" + s + "c" + s + "f.txt" );

		// Depth 0 matches different names; depth 2 compares "b/f.txt" ignoring case, and depth 3
		// fails because no tail exists.
		assertTrue(  FileUtils.isPathMatch( file, new File( "other.txt" ), 0 ) );
		assertTrue(  FileUtils.isPathMatch( file, otherParent, 1 ) );
		assertTrue(  FileUtils.isPathMatch( file, sameParent,  2 ) );
		assertFalse( FileUtils.isPathMatch( file, otherParent, 2 ) );
		assertFalse( FileUtils.isPathMatch( file, sameParent,  3 ) );
	}

	@Test
	public void zeroLengthFilesPassOnlyWhenAsked() throws Exception
	{
		File empty = write( "empty", new byte[0] );

		// With the flag set, an empty file passes; without it, it is rejected.
		assertTrue(  FileUtils.isNonZero( empty, true ) );
		assertFalse( FileUtils.isNonZero( empty, false ) );
	}
}
