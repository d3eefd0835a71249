/*
 * Keeps recently pushed segments in a fixed-size ring of slots and, when a slot is reused,
 * serializes its previous occupant to a temporary file as an int length followed by Java
 * serialization bytes, recording the offset in that segment's observer handle. load returns the
 * handle's softly held segment if it is still present, otherwise reads the record back from that
 * offset, reattaches the handle and reports the segment to the visitor. close releases and deletes
 * the temporary file, and finalize calls it.
 */
package com.aldazo.symphonia3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

final class ObjectSpillFile {

	static final int SLOT_LIMIT=100000;

	private File tempFile=null;
	private RandomAccessFile tempAccess=null;
	private AbstractSegment slots[];
	private int nextSlot=0;

	/**
	 * size is how many pushed segments stay strongly referenced in the ring before the oldest is
	 * spilled; push indexes slots[0] at once, so size must be at least 1.
	 */
	ObjectSpillFile(int size){

		slots=new AbstractSegment[size];
	}

	/** Open the temporary spill file */
	private void openTempFile() throws IOException {

		tempFile=File.createTempFile("sym",null);
		tempFile.deleteOnExit();	
		tempAccess=new RandomAccessFile(tempFile,"rw");
	}

	final AbstractSegment load(StoreHandle handle,NodeVisitor observer, int depth){

		try {

			AbstractSegment result=handle.get();
			
			if (null==result){

				if (null==tempAccess) openTempFile();

				// The read must mirror spill's layout: a 4-byte length, then that many serialized
				// bytes.
				tempAccess.seek(handle.getFilePos());
				byte b[]=new byte[tempAccess.readInt()];
				tempAccess.read(b);

				result=(AbstractSegment)(new ObjectInputStream(new ByteArrayInputStream(b)).readObject());
				result.setObserver(handle);
				observer.visit(result,depth);
			}

		return result;
			
		} catch (IOException ex){
			throw new SymphoniaInternalException(ex);
		} catch (ClassNotFoundException ex){
			throw new SymphoniaInternalException(ex);
		}

	}

	/** Append an object to the spill file and record its position in its handle */
	private final void spill(AbstractSegment source) {

		try {

			if (null==tempAccess) openTempFile();

			// Records are only appended at the end, so offsets already stored in handles keep
			// pointing at their records.
			tempAccess.seek(tempAccess.length());
			long position=tempAccess.getFilePointer();

			ByteArrayOutputStream buffer=new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			out.writeObject(source);
			out.flush();

			byte b[]=buffer.toByteArray();
			out.close();

			tempAccess.writeInt(b.length);
			tempAccess.write(b);

			source.getObserver().setFilePos(position);


		} catch (IOException ex){
			throw new SymphoniaInternalException(ex);
		}
	}

	/**
	* Close the spill file and delete it.
	*/
	final void close(){

		if (tempAccess!=null){

			try {

				tempAccess.close();
				tempAccess=null;
			}
			catch (IOException ex){
			}
		}

		if (tempFile!=null){

			tempFile.delete();
			tempFile=null;
		}
	}

	protected final void finalize(){
		close();
	}

	final void push(AbstractSegment item){

	// Do not push the same item twice in succession
	  if (	nextSlot!=0
      	&& slots[nextSlot-1]==item)

		return;

	  // An occupied slot holds the item accepted size pushes earlier; it is written out before
	  // being overwritten so its handle has a file position to load from.
	  if (slots[nextSlot]!=null) spill(slots[nextSlot]);

	  slots[nextSlot++]=item;

	  if (slots.length==nextSlot) nextSlot=0;
	}

	// values of computed fields are kept as read: the spill file converts them as they are
	final ObjectSpillFile converter = this;

	/**
	 * Returns rawValue unchanged; mode is not used.
	 */
	final String convert(String rawValue, int mode) {
		return rawValue;
	}
}
