package com.aldazo.symphonia3;

import java.lang.ref.SoftReference;

/**
 * Soft reference to an element together with its position in the spill file.
 */
final class StoreHandle {

	private long filePos=-1;
	private ObjectSpillFile store;
	private SoftReference ref;

	StoreHandle(ObjectSpillFile store, AbstractSegment c){

		this.store=store;
		ref=new SoftReference<AbstractSegment>(c);
	}

	final void setFilePos(long i){

		this.filePos=i;
	}

	final long getFilePos(){

		return filePos;
	}

	final ObjectSpillFile getStore(){

		return store;
	}

	final AbstractSegment get(){

		return (AbstractSegment)ref.get();
	}

	// the spill file the segment is stored in, under the names the segment copies use
	final ObjectSpillFile getSpillFile(){
		return getStore();
	}
}
