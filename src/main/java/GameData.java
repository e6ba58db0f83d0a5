/*
 * Keeps one shared store of game resources, saved options, key/value settings and localized
 * strings, built on first use by getInstance, which loads options and language at once. The load
 * method reads a packed resource file: a header, a table of entry headers, then each entry's
 * payload, decoding sprites into images and keeping other entries as raw bytes. Options are one
 * bit mask saved as a four-byte record, and settings are saved as "key=value" records. The stream
 * readers report bytes consumed to a progress bar that startProgress turns on and stopProgress
 * turns off.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** GameData
 *
 *  singleton
 */

public final class GameData {

	// options
	public int options = 3;

	// loading support
	private int progressTotal, progressDone;

	// resources
	private String loadedPath;
	/**
	 * Maps entry name to an Object[] sprite (type 4) or a byte[] payload (every other type); null
	 * after clearCache.
	 */
	private Hashtable resources;
	private Hashtable settings;
	public String[] soundNames;
	/**
	 * Parallel lists: the value at index i belongs to the key at index i, so both must grow
	 * together.
	 */
	private Vector languageKeys=null;
	private Vector languageValues=null;

	private static GameData instance = null;

	/**
	 * Options and language must be loaded before soundNames, because localize reads languageKeys.
	 */
	private GameData () {
		loadOptions();
		loadLanguage();
		soundNames= new String[]{localize("Sounds")};
	}

	public static final GameData getInstance () {
		if ( instance == null )
			instance = new GameData();
		return instance;
	}

	/**
	 * After this, the next getInstance builds a new object, reloading options and language and
	 * dropping any loaded resources and settings.
	 */
	public static final void releaseInstance() {
		if ( instance != null )
			instance = null;
	}

	/**
	 * Maps a signed byte to 0..255, e.g. -1 becomes 255.
	 */
	public static final int toUnsigned ( byte b )
	{ return b < 0 ? b + 256 : b; }

	/**
	 * Big-endian: bytes 00 00 01 02 give 258. Needs offset+3 within buf.
	 */
	public static final int readInt ( byte[] buf, int offset ) {
		return toUnsigned( buf[ offset++ ] ) << 24 |
		       toUnsigned( buf[ offset++ ] ) << 16 |
		       toUnsigned( buf[ offset++ ] ) <<  8 |
		           toUnsigned( buf[ offset ] );
	}

	public static final int readShort ( byte[] buf, int offset ) {
		return toUnsigned( buf[ offset++ ] ) << 8 |
	                toUnsigned( buf[ offset ] );
	}

	/**
	 * Reads four bytes big-endian; at end of stream read() returns -1, which the mask turns into
	 * 255 and no exception is thrown.
	 */
	public final int readInt ( InputStream is )
	throws IOException {
		advanceProgress(4);
		return ( is.read() & 0xFF ) << 24 |
		       ( is.read() & 0xFF ) << 16 |
		       ( is.read() & 0xFF ) <<  8 |
		         is.read()  & 0xFF;
	}

	public final int readShort ( InputStream is )
	throws IOException {
		advanceProgress(2);
		return ( is.read() & 0xFF ) << 8 |
		         is.read()  & 0xFF;
	}

	/**
	 * Unlike readShort and readInt this returns -1 unmasked at end of stream.
	 */
	public final int readByte ( InputStream is )
	throws IOException {
		advanceProgress(1);
		return is.read();
	}

	/**
	 * Reads in chunks of at most 1024 bytes, advancing progress after each chunk so the bar moves
	 * during large images. Stops early at end of stream, so the return value can be less than
	 * buffer.length and callers must compare.
	 */
	public final int readFully( InputStream is, byte[] buffer )
	throws IOException {
		int nread = 0, len;

		do {
			if ( (len = buffer.length - nread) > 1024 )
				len = 1024;

			if ( (len = is.read( buffer, nread, len )) < 1 )
				break;

			nread += len;
			advanceProgress(len);

		} while ( nread < buffer.length );

		return nread;
	}

	// ######################################################################
	// resources

	private Object[] readSprite ( InputStream is, int size )
	throws IOException {
		// Slot 0 holds the images, 1 the frame size (width at index 2, height at 3), 2 per-image
		// offsets {x, y, width, height} or null, and 3 per-image regions of four shorts or null.
		final Object[] sprite = new Object[4];

		// the images
		final Image[] images = new Image[ readByte(is) ];
		sprite[0] = images;
		final int[]   frame = (int[]) ( sprite[1] = new int[4] );
		frame[2] = readShort(is);
		frame[3] = readShort(is);

		// the default region
		final int flags = readByte(is);
		int[] defaultRegion = null;
		// Bit 4 of the sprite flags means a default region follows.
		if ( ( flags & 4 ) != 0 ) {
			defaultRegion =
				new int[] { readShort(is), readShort(is), readShort(is), readShort(is) };
		}

		// region and offset - images without an own region share the default region
		int[][] offset = null;
		int[][] regions = null;

		int  imageFlags = 0;
		for ( int i = 0; i < images.length; i++ ) {
			int flag = readByte(is);

			// offset
			if ( ( flag & 3 ) != 0 ) {
				if ( offset == null ) {
					offset = new int[ images.length ][];
					for ( int j = 0; j < offset.length; j++ )
						offset[i] = null;
					sprite[2] = offset;
				}
				int x = 0, y = 0;
				if ( ( flag & 1 ) != 0 ) x = readShort(is);
				if ( ( flag & 2 ) != 0 ) y = readShort(is);
				if ( ( x | y )    != 0 ) offset[i] = new int[] { x, y, 0, 0 };
			}
			
			// Regions are needed for every image once a default region exists or any image has its
			// own.
			if ( regions == null && ( defaultRegion != null || ( flag & 4 ) != 0 ) ) {
				regions = new int[ images.length ][];
				for ( int j = 0; j < regions.length; j++ )
					regions[i] = null;
				sprite[3] = regions;
			}

			// region
			if ( ( flag & 4 ) != 0 ) {
				regions[i] = new int[] { readShort(is), readShort(is), readShort(is), readShort(is) };
			} else if ( regions != null ) {
				regions[i] = defaultRegion;
			}

			// image data
			int datasize = readInt(is);
			byte[] data = new byte[ datasize ];
			readFully( is, data );
			images[i] = Image.createImage( data, 0, data.length );

			// store the image size in the offset entry when it has an offset or differs from the frame
			if ( offset != null && offset[i] != null ||
			     images[i].getWidth() != frame[2] || images[i].getHeight() != frame[3] ) {

				// Reached when an image with no offset differs in size from the frame, e.g. a
				// 16x16 frame with a 12x16 image stores {0, 0, 12, 16}.
				if ( offset == null ) {
					offset = new int[ images.length ][];
					for ( int j = 0; j < offset.length; j++ )
						offset[i] = null;
					sprite[2] = offset;
				}

				if ( offset[i] == null ) {
					offset[i] = new int[4];
					offset[i][2] = images[i].getWidth ();
					offset[i][3] = images[i].getHeight();
				} else {
					offset[i][2] = images[i].getWidth ();
					offset[i][3] = images[i].getHeight();
				}
			}

		} // for each image

		return sprite;
	}

	// ======================================================================

	public final void clearCache ()
	{
		resources = null;
		loadedPath = null;
		// Hints the VM to free the dropped images before a new file is read.
		System.gc();
	}

	public final void load ( String path, boolean showProgress )
	throws IOException {
		// Loading the same path twice is skipped, so the cache stays valid until clearCache or a
		// different path.
		if ( path.equals(loadedPath) ) return;

		clearCache();

		// open the file
		InputStream is = path.getClass().getResourceAsStream(path);
		if ( is == null )
			throw new IOException ( path + " not found" );

		// read the header
		int size = readInt(is);
		// size is the byte length of the entry header table that follows, not of the payloads.
		int entryCount = readShort(is);

		// read the data block
		final byte[] buffer = new byte[size];
		if ( readFully( is, buffer ) != size )
			throw new IOException();
		int p = 0;

		if ( showProgress )
			startProgress( sumEntrySizes(buffer) );
		else
			stopProgress();

		// read the contents
		resources = new Hashtable( entryCount );

		for ( int i = 0; i < entryCount; i++ ) {
			// header
			size = readInt( buffer, p );
			p += 4;
			final byte type = buffer[ p++ ];
			int length = toUnsigned( buffer[ p++ ] );
			String name = new String( buffer, p, length, "ISO8859_1" );
			p += length;

			// data
			switch ( type ) {
			case 4: // sprite
				resources.put(name, readSprite( is, size ) );
				break;

			default:
				byte[] data = new byte[size];
				readFully( is, data );
				resources.put(name, data );
			}

		} // for each entry

		is.close();
		
		stopProgress();
	}

	/**
	 * Walks the same entry header layout as load, summing only the size fields; e.g. two entries
	 * of 100 and 300 bytes give 400.
	 */
	private static int sumEntrySizes ( byte[] buf ) {
		int total = 0;
		for ( int p = 0; p < buf.length; ) {
			int size = ( toUnsigned( buf[ p++ ] ) << 24 ) +
			           ( toUnsigned( buf[ p++ ] ) << 16 ) +
			           ( toUnsigned( buf[ p++ ] ) <<  8 ) +
			           toUnsigned( buf[ p++ ] );
			++p; // type
			int length = toUnsigned( buf[ p++ ] );
			p += length;

			total += size;
		}

		return total;
	}

	/**
	 * Callers get the live arrays from the cache; throws when the name is absent or resources
	 * holds nothing under it.
	 */
	public final Object[] getSprite ( String name ) {
		Object[] sprite = (Object[]) resources.get(name);
		if ( sprite == null )
			throw new RuntimeException ( "sprite \"" + name + "\" not loaded" );
		return sprite;
	}

	public final byte[] getData ( String name ) {
		byte[] data = (byte[]) resources.get(name);
		if ( data == null )
			throw new RuntimeException ( "data \"" + name + "\" not loaded" );
		return data;
	}

	// ####################################################################
	// options

	public final void loadOptions () {
		try {
			RecordStore rs = RecordStore.openRecordStore( "mtbo", false );
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			// An empty store or a record not exactly four bytes counts as corrupt and falls
			// through to resetOptions, which deletes the store.
			if ( !re.hasNextElement() ) throw new Exception();
			byte[] buf = re.nextRecord();
			rs.closeRecordStore();
			if ( buf.length != 4 ) throw new Exception();

			options = readInt( buf, 0 );
		} catch ( Exception e ) {
			resetOptions();
		}
	}

	private void saveOptions () {
		try {
			final byte[] buf = new byte[4];
			// Stored big-endian, matching readInt in loadOptions.
			buf[0] = (byte) ( ( options >>> 24 ) & 0xFF );
			buf[1] = (byte) ( ( options >>> 16 ) & 0xFF );
			buf[2] = (byte) ( ( options >>>  8 ) & 0xFF );
			buf[3] = (byte) ( options & 0xFF );

			RecordStore rs = RecordStore.openRecordStore( "mtbo", true );
			RecordEnumeration re = rs.enumerateRecords(null,null,false);
			// Only the first record is used, so the store holds a single options record.
			if ( re.hasNextElement() )
				rs.setRecord( re.nextRecordId(), buf, 0, 4 );
			else
				rs.addRecord( buf, 0, 4 );
			rs.closeRecordStore();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public final void resetOptions () {
		options = 3;

		try {
			RecordStore.deleteRecordStore("mtbo");
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public final boolean hasOption ( int i ) {
		return ( options & i ) != 0;
	}

	/**
	 * Returns false without writing when nothing changes, so callers can skip redraws; any change
	 * is saved at once.
	 */
	public final boolean setOptions ( int o ) {
		if ( o == options ) return false;
		options = o;
		saveOptions();
		return true;
	}

	/**
	 * Sets or clears the bits of i, e.g. options 3 with setOption(2, false) becomes 1 and is
	 * saved.
	 */
	public final boolean setOption ( int i, boolean flag ) {
		return setOptions( flag ? ( options | i ) : ( options & ~i ) );
	}

	// ########################################################################
	// settings

	public final void loadSettings ( boolean showProgress )
	throws IOException {

		RecordStore rs;

		try {
			rs = RecordStore.openRecordStore( "mtbhs", false );

			if ( showProgress )
				startProgress( rs.getNumRecords() );
			else
				stopProgress();

			// Replaced wholesale, so settings set in memory but not saved are lost on reload.
			settings = new Hashtable( rs.getNumRecords() );
			RecordEnumeration re = rs.enumerateRecords(null,null,false);

			while ( re.hasNextElement() ) {
				String s = new String( re.nextRecord() );
				// Splits at the first '=', so a value may itself contain '=' but a key may not.
				int p = s.indexOf('=');
				settings.put( s.substring( 0, p ), s.substring( p + 1 ) );
				advanceProgress(1);
			}

			rs.closeRecordStore();
			
			stopProgress();
			
		} catch ( RecordStoreNotFoundException rsnfe ) {
			// A missing store is not an error: settings start empty.
			settings = new Hashtable();
		} catch ( RecordStoreNotOpenException rsnoe ) {
		} catch ( RecordStoreException rse ) {
			throw new IOException ( rse.toString() );
		}
	}

	public final void saveSettings ( boolean showProgress ) throws IOException {
		try {
			try {
				// The store is rewritten from scratch on every save, so removed keys do not
				// linger.
				RecordStore.deleteRecordStore("mtbhs");
			} catch ( RecordStoreNotFoundException rsnfe ) {}

			// With no settings the store stays deleted and no progress is started.
			if ( settings.isEmpty() ) return;

			if ( showProgress )
				startProgress( settings.size() );
			else
				stopProgress();
			
			RecordStore rs =
				RecordStore.openRecordStore( "mtbhs", true );
			
			Enumeration keys = settings.keys();

			while ( keys.hasMoreElements() ) {
				String key = (String) keys.nextElement();
				String value = (String) settings.get(key);
				// Uses the platform default encoding, matching new String(byte[]) in loadSettings.
				byte[] buf = ( key + '=' + value ).getBytes();
				rs.addRecord( buf, 0, buf.length );
				advanceProgress(1);
			}

			rs.closeRecordStore();
			stopProgress();
		} catch ( Exception e ) {
			e.printStackTrace();
			throw new IOException ( e.toString() );
		}
	}

	public final void setSetting( String name, String value )
	{ settings.put( name, value ); }
	public final void setSetting( String name, int value )
	{ settings.put( name, String.valueOf(value) ); }
	public final String getSetting( String name )
	{ return (String) settings.get( name ); }
	/**
	 * A stored value that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	public final int getIntSetting( String name, int defaultValue ) {
		String s = getSetting(name);
		return ( s != null ? Integer.parseInt(s) : defaultValue );
	}

	// ####################################################################
	// progress handling

	private void startProgress ( int total ) {
		progressTotal = total;
		progressDone = 0;
		// Resets the canvas bar to 0 so the first advance compares against a fresh value.
		GameCanvas.getInstance().setProgress( 0, true );
	}

	private void stopProgress () {
		progressTotal = -1;
	}

	private void advanceProgress ( int p ) {
		if ( progressTotal > 0 ) {
			progressDone += p;
			// Percent done, e.g. 512 of 2048 gives 25; the canvas is only updated when the percent
			// changes.
			p = (progressDone * 100) / progressTotal;

			GameCanvas gc = GameCanvas.getInstance();
			if ( p != gc.progress )
				gc.setProgress(p,true);
		}
	}

	// ======================================================================

	private void loadLanguage() {
		try {
			boolean notready=true;
			char c;
			String chline;
			Character cur;
			Character prc;
			
			languageKeys=new Vector();
			languageValues=new Vector();

			Class cls=new String().getClass();
			String resname="/res/language.txt";
			DataInputStream st=new DataInputStream(cls.getResourceAsStream(resname));

			// The file must start with bytes FF FE; characters are then read two bytes at a time,
			// low byte first.
			if ((st.readUnsignedShort()) != 0xFFFE) return; // Reading encoding mark

			notready=false;
			while (!notready) {
				boolean itsline=true;
				chline="";
				cur=null;
				prc=null;
				while (itsline) {
					try {
						c=(char)(st.readUnsignedByte()+(st.readUnsignedByte()<<8));

						cur=new Character(c);
						if (prc==null) prc=cur;

						if ((cur.charValue()!=0xD)&&(cur.charValue()!=0xA)) {
							// A backslash followed by n becomes a real newline in the stored
							// value.
							if (cur.charValue()=='n') {
								if (chline.length()>0 && chline.charAt(chline.length()-1)=='\\') {
									chline=chline.substring(0,chline.length()-1);
									chline+="\n";
								} else chline+=cur;
							} else chline+=cur;

						}

						// A line ends only at CR followed by LF; lone CR or LF characters are
						// dropped from the text.
						if ((cur.charValue()==0xA)&&(prc.charValue()==0xD)) itsline=false;
						prc=cur;
					} catch (Exception e) {
						notready=true;
						itsline=false;
					}
				}

				if (chline!=null) {
					chline=chline.trim();
					if (!chline.equals("")) {
						String key  = chline.substring(0,chline.indexOf("=")).trim();
						String val  = chline.substring(chline.indexOf("=")+1,chline.length()).trim();
							   // Drops the first and last characters of the value after trimming.
							   val  = val.substring(1,val.length()-1);

						languageKeys.addElement(key);
						languageValues.addElement(val);
					}
				}

			}

		} catch (Exception e) {;}

	}

	/**
	 * Linear search in file order, so the first duplicate key wins; an unknown key is returned
	 * unchanged.
	 */
	public final String localize(String key) {
		int keysSize=languageKeys.size();

		String chkey;

		for	(int i=0;i<keysSize;i++) {
			chkey=(String) languageKeys.elementAt(i);
			if ((chkey).equals(key)) return (String) languageValues.elementAt(i);
		}

		return key;
	}

}
