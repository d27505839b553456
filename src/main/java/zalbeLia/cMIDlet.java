package zalbeLia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class
cMIDlet extends MIDlet
{
	// Attributes

	public static SkateCanvas game = null;
	public static Image[] images = new Image[9];

	static byte[] buffer = new byte[7700]; // shared loading buffer

	static byte[][] sounds;
	static int soundCount;

	static Sound sound = null;

	// Methods

	protected void
	startApp()
	{
		try{
			// startApp runs again after every pause, so the game and its thread are created only
			// once.
			if( game == null )
			{
				game = new SkateCanvas(this);
				game.initGame();
				Display.getDisplay(this).setCurrent(game);
// start the game loop (animation)
				(new Thread(game)).start();
			}
		}catch(Exception e){}
	}

	protected void
	pauseApp()
	{
		if( game!=null ) SkateCanvas.resetView();
	}

	protected void
	destroyApp(boolean b)
	{
	}

	// Helpers

	// little-endian unsigned integer of the given byte count
	static int
	readInt(byte[] buf, int index, int bytes)
	{
		int i, val=0;
		for(i=bytes-1; i>=0; i--)
		{
			val<<=8;
			val+=buf[i+index];
			// Java bytes are signed, so adding 256 makes each byte unsigned; e.g. 0x10, 0x82 read
			// as 2 bytes give 0x8210 = 33296.
			if( buf[i+index] <0 ) val+=256;
		}
		return val;
	}

	// functions for loading

	static int
	readResource(String fname, int res, byte[] buf, int index, int count)
	{
		int[] offsets = new int[20];
		byte[] buffer = new byte[4];

		try
		{
			// The file must start with a 4-byte count, then that many 4-byte offsets measured from
			// the end of the table; at most 20 entries, and res+1 must be one of them because the
			// next offset ends the resource.
			DataInputStream in = new DataInputStream(fname.getClass().getResourceAsStream(fname));

			// read the file header
			in.readFully(buffer);

			// how many resources are in the file?
			int num = readInt(buffer, 0, 4);

			// read the table
			buffer = new byte[4*num];
			in.readFully(buffer);

			// how are the resources ordered?
			for(int i=0; i<num; i++) offsets[i] = readInt(buffer, i*4, 4);

			buffer = null;

			// skip to the resource data to read
			in.skipBytes(offsets[res]);

			// store 'valid' data of the resource
			count = offsets[res+1]-offsets[res];
			// The count argument is replaced by the resource length; buf needs that much room
			// after index. A resource cut short throws, and 0 is returned, the same as a failure.
			in.readFully(buf, index, count);

			in.close();

			buffer = null;
			in = null;

		}catch(Exception e){return 0;}

		return count;
	}

	static void
	loadMaps()
	{
		try
		{
			// mapsize is stored in 2 bytes; tilecount is stored in 2 bytes
			// map0
			int index=0;
			// Each map sits at a fixed place in the shared buffer and must fit before the next one
			// starts; the last has 2900 bytes (7700-4800). Its first 4 bytes are the row stride
			// and tile start, and data begins after them.
			readResource("/map.bin", 0, buffer, index, 1);

			int w2 = readInt(buffer, index, 2);
			int t2 = readInt(buffer, index+2, 2);

			SkateCanvas.tileRow[0] = w2;
			SkateCanvas.offTileData[0] = t2;
			SkateCanvas.mapDataOffset[0] = index+4;

			// map1
			index=784;
			readResource("/map.bin", 1, buffer, index, 1);

			w2 = readInt(buffer, index, 2);
			t2 = readInt(buffer, index+2, 2);

			SkateCanvas.tileRow[1] = w2;
			SkateCanvas.offTileData[1] = t2;
			SkateCanvas.mapDataOffset[1] = index+4;

			// map2
			index=3908;
			readResource("/map.bin", 2, buffer, index, 1);

			w2 = readInt(buffer, index, 2);
			t2 = readInt(buffer, index+2, 2);

			SkateCanvas.tileRow[2] = w2;
			SkateCanvas.offTileData[2] = t2;
			SkateCanvas.mapDataOffset[2] = index+4;

			// map3
			index=4800;
			readResource("/map.bin", 3, buffer, index, 1);

			w2 = readInt(buffer, index, 2);
			t2 = readInt(buffer, index+2, 2);

			SkateCanvas.tileRow[3] = w2;
			SkateCanvas.offTileData[3] = t2;
			SkateCanvas.mapDataOffset[3] = index+4;

			// maps loaded

		}catch(Exception e){}
	}

	// load a tile map from the big file into one of two buffer slots
	static void
	loadMap(int res, int which)
	{
		System.gc();
		try
		{
			// size is stored in 2 bytes; tilecount is stored in 2 bytes
			int index=(which == 0 ? 0 : 4600);
			readResource("/data.bin", res, buffer, index, 1);

			int w2 = readInt(buffer, index, 2);
			int t2 = readInt(buffer, index+2, 2);

			SkateCanvas.tileRow[which] = w2;
			SkateCanvas.offTileData[which] = t2;
			SkateCanvas.mapDataOffset[which] = index+4;

			// map loaded

		}catch(Exception e){}
	}

	static void
	loadSounds()
	{
		byte[] d = new byte[2];
		int size=0;

		try
		{
			soundCount = 12;
			sounds = new byte[soundCount][];

			for(int s=0; s<soundCount; s++)
			{
				// Each sound passes through the start of the shared buffer before being copied
				// out, overwriting whatever was loaded there; a failed read leaves an empty array.
				size = readResource("/sound.bin", s, buffer, 0,1);
				sounds[s] = new byte[size];
				System.arraycopy(buffer,0, sounds[s], 0, size);
			}
		}catch(Exception e){}
	}

	static void
	playSound(int index, int looped)
	{
		// An sfxOption of 8 turns off all sound calls, including the stop request.
		if( SkateCanvas.sfxOption == 8 ) return;
		if( index >= soundCount ) return;

		// Index -1 only stops the current sound.
		if( index == -1 )
		{
			if( sound == null ) return;
			if( sound.getState() == Sound.SOUND_PLAYING ) sound.stop();
			return;
		}

		// play in the last sound channel to avoid simultaneous sounds
		if( sounds == null || sounds[index] == null ) return;

		try
		{
// create channel if it is null, otherwise replay
			if( sound == null )
			{
				sound = new Sound(sounds[index], Sound.FORMAT_TONE);
				sound.play(looped);
			}
// replay on my own channel
			else
			{
				if( sound.getState() == Sound.SOUND_PLAYING ) sound.stop();
				// One Sound object is reused: stop it, then load the new tone data into it.
				sound.init(sounds[index], Sound.FORMAT_TONE);
				sound.play(looped);
			}
		}catch(Exception e){}
	}

	static void
	stopSound()
	{
		try{
			if( sound != null )
				if( sound.getState() == Sound.SOUND_PLAYING ) sound.stop();
		}catch(Exception e){}
	}

	static void
	vibrate(int dutyCycle, long ms)
	{
		if( SkateCanvas.vibOption == 8 ) return;

		// start the Nokia-only demand vibe
		try{
			DeviceControl.startVibra(dutyCycle, ms);
		}catch(Exception e){}
	}

	static void
	stopVibrate()
	{
		if( SkateCanvas.vibOption == 8 ) return;
		// stop the Nokia-only demand vibe
		try{
			DeviceControl.stopVibra();
		}catch(Exception e){}
	}

}
