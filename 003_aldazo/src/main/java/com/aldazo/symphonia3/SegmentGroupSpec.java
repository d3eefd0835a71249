/*
 * Reads a segment group definition from a versioned binary stream, binds its children to a runtime
 * group, and expands the children into numbered state frames joined by named references. read
 * fills the name, flags, child definitions and an optional index map. Each expand variant walks
 * the children in order, gives each element or field set reference a frame numbered from the
 * shared counter[0] and tagged with the path of child indexes, and adds references from the frames
 * that may precede it. isLeading picks the leading strategy, else isMarked picks the trailing one,
 * else the plain one, in a five-argument form that also collects group start frames and a
 * four-argument form that does not.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Objects;

final class SegmentGroupSpec {

	String name;
	boolean isLeading=false;
	boolean isMarked=false;
	/**
	 * Only read when isMarked is true, so it stays false for unmarked groups and for versions
	 * below 849.
	 */
	boolean isOptional;
	int childCount=0;
	/**
	 * Left null when childCount is 0; every loop is bounded by childCount, so it is never indexed
	 * then.
	 */
	MessageItemDef children[];
	/**
	 * Stays null unless the version is at least 850 and the stream's flag is set.
	 */
	GroupInfo expanded;
	long key;
	MVSegmentGroup group;
	// the same settings under the names the group and message code use
	boolean choice;
	/**
	 * With choice, these copy isLeading, isMarked and isOptional once, after the children are
	 * read; later changes to the flags are not reflected here.
	 */
	boolean unordered;
	boolean selfRepeating;

	SegmentGroupSpec(){
	}

	/**
	 * The read order must match the writer's: version 848 reads name, leading flag, child count
	 * and children; 849 adds the marked flag and, when marked, the optional flag; 850 adds the
	 * index map.
	 */
	final void read(MessageSetDef set, MessageItemDef parent, Stream reader, int version, Hashtable segmentMap) throws IOException {

		name=reader.readString();
		isLeading=reader.readBoolean();

		if (version>=849){
			isMarked=reader.readBoolean();
			if (isMarked) isOptional=reader.readBoolean();
		}

		childCount=reader.readInt();
		// Zero is accepted and leaves children null.
		if (childCount<0) throw new InvalidFileException("Invalid PCF: negative segment group child count");
		if (childCount>0){
			children=new MessageItemDef[childCount];
			for (int i=0;i<childCount;i++){
				children[i]=new MessageItemDef();
				// Nested definitions share this group's set, parent, version and segmentMap.
				children[i].read(set,parent,reader,version,segmentMap);
			}
		}

		choice=isLeading;
		unordered=isMarked;
		selfRepeating=isOptional;

		// Optional index map: a count of (child index, state) pairs followed by a limit
		if (version>=850){

			if (reader.readBoolean()){

				expanded=new GroupInfo(childCount);
				// position is the pair count and must not exceed states.length, and each index
				// must lie inside states; with states of length 3 and a count of 2, pairs (0,5)
				// and (2,7) set states[0]=5 and states[2]=7, while an index of 3 is rejected.
				expanded.position=reader.readInt();
				if (expanded.position<0 || expanded.position>expanded.states.length){
					throw new InvalidFileException("Invalid PCF: segment group index map count out of range");
				}

				for (int i=0;i<expanded.position;i++){
					int index=reader.readInt();
					if (index<0 || index>=expanded.states.length){
						throw new InvalidFileException("Invalid PCF: segment group index map entry out of range");
					}
					expanded.states[index]=reader.readInt();
				}
				// The trailing int becomes both total and logicalCount.
				expanded.total=expanded.logicalCount=reader.readInt();
			}
		}
	}

	/**
	 * Child i is bound to the group's item i only when their names are equal (Objects.equals, so
	 * two nulls match); children whose names differ stay unbound.
	 */
	final void bindGroup(MVSegmentGroup g){

		if (g==null) throw new IllegalArgumentException();

		group=g;

		for (int i=0;i<childCount;i++){

			if (Objects.equals(children[i].name,group.getMessageItem(i).getName())) children[i].bindItem(group.getMessageItem(i));
		}
	}

	final StateStack expand(StateStack references, StateStack groupQualifiedReferences, StateStack messageQualifiedReferences, int counter[], IntList path){

		// isLeading is tested first, so a spec with both flags set uses the leading strategy.
		if (isLeading) return expandLeading(references,groupQualifiedReferences,messageQualifiedReferences,counter,path);
		if (isMarked) return expandTrailing(references,groupQualifiedReferences,messageQualifiedReferences,counter,path);
		return expandPlain(references,groupQualifiedReferences,messageQualifiedReferences,counter,path);
	}

	/**
	 * messageQualifiedReferences is the set of frames that may come just before the next child; it
	 * is changed in place and returned. A required child clears it and stops further additions to
	 * groupQualifiedReferences, which thus collects the frames that can start the group. Example
	 * with A optional, B required, C: A and B go into the group set; B gets references from the
	 * incoming frames and A; after B the set is {B}; C is referenced only from B; the result is
	 * {B, C}.
	 */
	private final StateStack expandPlain(StateStack references, StateStack groupQualifiedReferences, StateStack messageQualifiedReferences, int counter[], IntList path){
	int i,j;

		boolean preceedingGroupNotOptional=false;

		for (i=0;i<childCount;i++){

			switch (children[i].kind){

			// element
			case 0:{

				StateFrame frame=new StateFrame();
				// counter[0] is shared with nested expansions and incremented after use, so frame
				// numbers are unique across the whole expansion.
				frame.position=counter[0];

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				// positions is the enclosing path of group indexes followed by this child's index.
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					// Every frame that may precede this child gets a reference to it under the
					// child's name.
					addReference(cursor.current,children[i].name,frame);
					cursor.advance();
				}

				// A child whose maxRepeat is not 1 references itself so it may follow itself.
				if (children[i].maxRepeat!=1){
					addReference(frame,children[i].name, frame);
				}

				if (!preceedingGroupNotOptional) groupQualifiedReferences.add(frame);
				if (children[i].required){
					messageQualifiedReferences.clear();
					preceedingGroupNotOptional=true;
				}

				messageQualifiedReferences.add(frame);

				break;

			}
		/*
		* A Segment Group may contain Elements and other Segment Groups
		*/
			case 1:{

				// The index is pushed before and popped after the nested expansion so frames
				// inside carry this group's index in their positions.
				path.add_back(i);

				StateStack chunkGroupQualifiedRefs=new StateStack();

				StateStack chunkMessageQualifiedRefs=new StateStack();

				// The nested expansion gets a copy of the incoming set, so its additions and
				// clears do not touch the caller's stack.
				for (ElementCursor cursor=new ElementCursor(messageQualifiedReferences);!cursor.isOutOfBounds();cursor.advance()){

					chunkMessageQualifiedRefs.add(cursor.current);
				}

				StateStack chunkMessageQualifiedReferences=children[i].group.expand(references,chunkGroupQualifiedRefs,chunkMessageQualifiedRefs,counter,path);

				path.pop_back();

				// For a repeating group, each frame that can end it references each frame that can
				// start it, allowing another pass; a marked, non-leading group adds such links
				// itself in expandTrailing. Field set references (kind 2) are skipped because
				// references to them are named after the referenced set's first child, not
				// rule.name.
				if (children[i].maxRepeat==1 || children[i].group.isMarked){

				} else {

					for (ElementCursor cursor=new ElementCursor(chunkMessageQualifiedReferences);!cursor.isOutOfBounds();cursor.advance()){
						for (ElementCursor leadingRef=new ElementCursor(chunkGroupQualifiedRefs);!leadingRef.isOutOfBounds();leadingRef.advance()){
							if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
						}
					}
				}

				if (!preceedingGroupNotOptional){
					for (j=0;j<chunkGroupQualifiedRefs.size();j++) groupQualifiedReferences.add(chunkGroupQualifiedRefs.get(j));
				}

				if (children[i].required){
					messageQualifiedReferences.clear();
					preceedingGroupNotOptional=true;
				}

				for (j=0;j<chunkMessageQualifiedReferences.size();j++){

					messageQualifiedReferences.add(chunkMessageQualifiedReferences.get(j));
				}

				break;
			}
			// field set reference
			case 2:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				frame.positions=new IntList();

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					// A field set reference is named after the first child of the first message of
					// the referenced set.
					addReference(cursor.current,children[i].referencedSet.messages[0].children[0].name,frame);
					cursor.advance();
				}

				if (children[i].maxRepeat!=1){
					addReference(frame,children[i].referencedSet.messages[0].children[0].name,frame);
				}

				if (!preceedingGroupNotOptional) groupQualifiedReferences.add(frame);
				if (children[i].required){
					messageQualifiedReferences.clear();
					preceedingGroupNotOptional=true;
				}

				messageQualifiedReferences.add(frame);

				break;

			}
			default:
				break;
			}
		}

		return messageQualifiedReferences;
	}
	
	/**
	 * Each child is linked only from the incoming set, never from a sibling, so the children are
	 * alternatives: any one of them may follow the preceding frames. Every child frame goes into
	 * groupQualifiedReferences regardless of required, and the result is a fresh stack of only the
	 * frames added here.
	 */
	private final StateStack expandLeading(StateStack references, StateStack groupQualifiedReferences, StateStack messageQualifiedReferences, int counter[], IntList path){
	int i,j;

		StateStack chunkMessageQualifiedReferences=new StateStack();

		for (i=0;i<childCount;i++){

			switch (children[i].kind){

			// element
			case 0:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					// Here the reference name comes from composite.getName() rather than the
					// child's own name as in the plain variant.
					addReference(cursor.current,children[i].composite.getName(),frame);
					cursor.advance();
				}

				if (children[i].maxRepeat!=1){
					addReference(frame,children[i].composite.getName(), frame);
				}

				groupQualifiedReferences.add(frame);
				chunkMessageQualifiedReferences.add(frame);

				break;

			}
			// segment group
			case 1:{

				path.add_back(i);

				StateStack chunkGroupQualifiedRefs=new StateStack();

				// expandNested keeps the shared incoming set unchanged and returns only frames the
				// nested group added.
				StateStack chunkMessageQualifiedRefs=expandNested(children[i].group,references,chunkGroupQualifiedRefs,messageQualifiedReferences,counter,path);

				path.pop_back();

				if (children[i].maxRepeat==1 || children[i].group.isMarked){

				} else {

					for (ElementCursor cursor=new ElementCursor(chunkMessageQualifiedRefs);!cursor.isOutOfBounds();cursor.advance()){
						for (ElementCursor leadingRef=new ElementCursor(chunkGroupQualifiedRefs);!leadingRef.isOutOfBounds();leadingRef.advance()){
							if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
						}
					}
				}

				groupQualifiedReferences.addAll(chunkGroupQualifiedRefs);
				chunkMessageQualifiedReferences.addAll(chunkMessageQualifiedRefs);

				break;
			}
			// field set reference
			case 2:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				frame.positions=new IntList();

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					addReference(cursor.current,children[i].referencedSet.messages[0].children[0].name,frame);
					cursor.advance();
				}

				if (children[i].maxRepeat!=1){
					addReference(frame,children[i].referencedSet.messages[0].children[0].name,frame);
				}

				groupQualifiedReferences.add(frame);
				chunkMessageQualifiedReferences.add(frame);

				break;

			}
			default:
				break;
			}
		}

		return chunkMessageQualifiedReferences;
	}

	/**
	 * Children are linked only from the incoming set as in the leading variant, then each frame
	 * added here references each frame in groupQualifiedReferences, so after any child any child
	 * may come again. Example with elements A and B: both are referenced from the incoming frames,
	 * and the final loop adds A to A, A to B, B to A and B to B. Field set references (kind 2)
	 * fall to default and get no frame.
	 */
	private final StateStack expandTrailing(StateStack references, StateStack groupQualifiedReferences, StateStack messageQualifiedReferences, int counter[], IntList path){
	int i,j;

		StateStack chunkMessageQualifiedReferences=new StateStack();

		for (i=0;i<childCount;i++){

			switch (children[i].kind){

			// element
			case 0:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					addReference(cursor.current,children[i].composite.getName(),frame);
					cursor.advance();
				}

				if (children[i].maxRepeat!=1){
					addReference(frame,children[i].composite.getName(), frame);
				}

				groupQualifiedReferences.add(frame);
				chunkMessageQualifiedReferences.add(frame);

				break;

			}
			// segment group
			case 1:{

				path.add_back(i);

				StateStack chunkGroupQualifiedRefs=new StateStack();

				StateStack chunkMessageQualifiedRefs=expandNested(children[i].group,references,chunkGroupQualifiedRefs,messageQualifiedReferences,counter,path);

				path.pop_back();

				if (children[i].maxRepeat==1 || children[i].group.isMarked){

				} else {

					for (ElementCursor cursor=new ElementCursor(chunkMessageQualifiedRefs);!cursor.isOutOfBounds();cursor.advance()){
						for (ElementCursor leadingRef=new ElementCursor(chunkGroupQualifiedRefs);!leadingRef.isOutOfBounds();leadingRef.advance()){
							if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
						}
					}
				}

				groupQualifiedReferences.addAll(chunkGroupQualifiedRefs);
				chunkMessageQualifiedReferences.addAll(chunkMessageQualifiedRefs);

				break;
			}

			default:
				break;
			}
		}

		for (ElementCursor cursor=new ElementCursor(chunkMessageQualifiedReferences);!cursor.isOutOfBounds();cursor.advance()){

			for (ElementCursor ref=new ElementCursor(groupQualifiedReferences);!ref.isOutOfBounds();ref.advance()){

				if (ref.current.rule.kind!=2) addReference(cursor.current,ref.current.rule.name,ref.current);
			}
		}

		return chunkMessageQualifiedReferences;
	}

	/**
	 * Same dispatch as the five-argument expand, without collecting group start frames.
	 */
	final StateStack expand(StateStack references, StateStack messageQualifiedReferences, int counter[], IntList path){

		if (isLeading) return expandLeading(references,messageQualifiedReferences,counter,path);
		if (isMarked) return expandTrailing(references,messageQualifiedReferences,counter,path);
		return expandPlain(references,messageQualifiedReferences,counter,path);
	}

	/**
	 * No child clears the incoming set here, so it only grows: with children A, B, C, A references
	 * B and C, and B references C, as do the incoming frames.
	 */
	private final StateStack expandPlain(StateStack references, StateStack messageQualifiedReferences, int counter[], IntList path){
	int i,j;

		for (i=0;i<childCount;i++){

			switch (children[i].kind){

			// element
			case 0:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					addReference(cursor.current,children[i].name,frame);
					cursor.advance();
				}

				messageQualifiedReferences.add(frame);
				break;
			}
			// segment group
			case 1:{

				path.add_back(i);

				StateStack chunkReferences=new StateStack();
				// The nested expansion starts from an empty set, so its children get their
				// incoming references from the loop that follows.
				StateStack chunkMessageQualifiedReferences=children[i].group.expand(references,chunkReferences,counter,path);

				path.pop_back();

				// Every current frame references every frame the nested group returned, not only
				// its first ones.
				for (ElementCursor cursor=new ElementCursor(messageQualifiedReferences);!cursor.isOutOfBounds();cursor.advance()){
					for (ElementCursor leadingRef=new ElementCursor(chunkMessageQualifiedReferences);!leadingRef.isOutOfBounds();leadingRef.advance()){

						if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
					}
				}

				if (children[i].maxRepeat==1 || children[i].group.isMarked){
				} else {

					// For a repeating group each returned frame references each returned frame,
					// including itself.
					for (ElementCursor cursor=new ElementCursor(chunkMessageQualifiedReferences);!cursor.isOutOfBounds();cursor.advance()){
						for (ElementCursor leadingRef=new ElementCursor(chunkMessageQualifiedReferences);!leadingRef.isOutOfBounds();leadingRef.advance()){

							if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
						}
					}
				}

				messageQualifiedReferences.addAll(chunkMessageQualifiedReferences);
				break;
			}
			// field set reference
			case 2:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					addReference(cursor.current,children[i].referencedSet.messages[0].children[0].name,frame);
					cursor.advance();
				}

				messageQualifiedReferences.add(frame);
				break;

			}
			default:
				break;
			}
		}

		return messageQualifiedReferences;
	}

	/**
	 * Children are alternatives linked only from the incoming set; the result holds only the
	 * frames added here, and the incoming stack itself is left unchanged.
	 */
	private final StateStack expandLeading(StateStack references,  StateStack messageQualifiedReferences, int counter[], IntList path){
	int i,j;

		StateStack chunkMessageQualifiedReferences=new StateStack();

		for (i=0;i<childCount;i++){

			switch (children[i].kind){

			// element
			case 0:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					addReference(cursor.current,children[i].composite.getName(),frame);
					cursor.advance();
				}

				chunkMessageQualifiedReferences.add(frame);
				break;
			}
			// segment group
			case 1:{

				path.add_back(i);

				StateStack chunkReferences=new StateStack();
				StateStack chunkMessageQualifiedRefs=children[i].group.expand(references,chunkReferences,counter,path);

				path.pop_back();

				for (ElementCursor cursor=new ElementCursor(messageQualifiedReferences);!cursor.isOutOfBounds();cursor.advance()){
					for (ElementCursor leadingRef=new ElementCursor(chunkMessageQualifiedRefs);!leadingRef.isOutOfBounds();leadingRef.advance()){

						if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
					}
				}

				if (children[i].maxRepeat==1 || children[i].group.isMarked){
				} else {

					for (ElementCursor cursor=new ElementCursor(chunkMessageQualifiedRefs);!cursor.isOutOfBounds();cursor.advance()){
						for (ElementCursor leadingRef=new ElementCursor(chunkMessageQualifiedRefs);!leadingRef.isOutOfBounds();leadingRef.advance()){

							if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
						}
					}
				}

				chunkMessageQualifiedReferences.addAll(chunkMessageQualifiedRefs);
				break;

			}
			// field set reference
			case 2:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);
				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					addReference(cursor.current,children[i].referencedSet.messages[0].children[0].name,frame);
					cursor.advance();
				}

				chunkMessageQualifiedReferences.add(frame);
				break;

			}
			default:{
				break;
			}
			}
		}

		return chunkMessageQualifiedReferences;
	}

	/**
	 * Like the leading variant, but afterwards each frame added here references each incoming
	 * frame, rather than the group's own start frames as in the five-argument form.
	 */
	private final StateStack expandTrailing(StateStack references, StateStack messageQualifiedReferences, int counter[], IntList path){
	int i,j;

		StateStack chunkMessageQualifiedReferences=new StateStack();

		for (i=0;i<childCount;i++){

			switch (children[i].kind){

			// element
			case 0:{

				StateFrame frame=new StateFrame();
				frame.position=counter[0];

				for (j=0;j<path.size();j++) frame.positions.add_back(path.item(j));
				frame.positions.add_back(i);

				frame.rule=children[i];
				counter[0]++;
				references.add(frame);

				ElementCursor cursor=new ElementCursor(messageQualifiedReferences);
				while (!cursor.isOutOfBounds()){

					addReference(cursor.current,children[i].composite.getName(),frame);
					cursor.advance();
				}

				chunkMessageQualifiedReferences.add(frame);
				break;

			}
			// segment group
			case 1:{

				path.add_back(i);

				StateStack chunkReferences=new StateStack();
				StateStack chunkMessageQualifiedRefs=children[i].group.expand(references,chunkReferences,counter,path);

				path.pop_back();

				for (ElementCursor cursor=new ElementCursor(messageQualifiedReferences);!cursor.isOutOfBounds();cursor.advance()){
					for (ElementCursor leadingRef=new ElementCursor(chunkMessageQualifiedRefs);!leadingRef.isOutOfBounds();leadingRef.advance()){

						if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
					}
				}

				if (children[i].maxRepeat==1 || children[i].group.isMarked){
				} else {

					for (ElementCursor cursor=new ElementCursor(chunkMessageQualifiedRefs);!cursor.isOutOfBounds();cursor.advance()){
						for (ElementCursor leadingRef=new ElementCursor(chunkMessageQualifiedRefs);!leadingRef.isOutOfBounds();leadingRef.advance()){

							if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
						}
					}
				}
				chunkMessageQualifiedReferences.addAll(chunkMessageQualifiedRefs);
				break;

			}
			default:{
				break;
			}
			}
		}

		for (ElementCursor cursor=new ElementCursor(chunkMessageQualifiedReferences);!cursor.isOutOfBounds();cursor.advance()){
			for (ElementCursor leadingRef=new ElementCursor(messageQualifiedReferences);!leadingRef.isOutOfBounds();leadingRef.advance()){

				if (leadingRef.current.rule.kind!=2) addReference(cursor.current,leadingRef.current.rule.name, leadingRef.current);
			}
		}

		return chunkMessageQualifiedReferences;
	}

	/**
	 * Only the text before the first ':' is used as the name, so "AB:2" is registered as "AB". The
	 * entry's position is Integer.MAX_VALUE and it is appended to f's context.
	 */
	private final void addReference(StateFrame f, String refName, StateFrame target){
	int i;

		String name=refName;
		i=refName.indexOf(':'); if (i!=-1) name=name.substring(0,refName.indexOf(':'));

		NamedCursorEntry ref=new NamedCursorEntry(name, target);

		ref.position=Integer.MAX_VALUE;
		f.context.add(ref);
	}

	// a nested group expands on a copy of the caller's references and gives back only the frames it added
	private static StateStack expandNested(SegmentGroupSpec group, StateStack references, StateStack groupQualifiedReferences, StateStack messageQualifiedReferences, int counter[], IntList path){
		// A plain nested group returns the extended copy, which still holds caller frames unless a
		// required child cleared them; leading and trailing groups return fresh stacks, so the
		// identity filter below only removes frames in the plain case.
		StateStack inputRefs=new StateStack();
		inputRefs.addAll(messageQualifiedReferences);

		StateStack addedRefs=new StateStack();
		for (ElementCursor cursor=new ElementCursor(group.expand(references,groupQualifiedReferences,inputRefs,counter,path));!cursor.isOutOfBounds();cursor.advance()){
			if (!holdsFrame(messageQualifiedReferences,cursor.current)) addedRefs.add(cursor.current);
		}
		return addedRefs;
	}

	private static boolean holdsFrame(StateStack s, StateFrame f){
		// Compares by reference, not equals, and scans the whole stack on each call.
		for (ElementCursor cursor=new ElementCursor(s);!cursor.isOutOfBounds();cursor.advance()) if (cursor.current==f) return true;
		return false;
	}

	final StateStack buildChoice(StateStack references, StateStack groupQualifiedReferences, StateStack messageQualifiedReferences, int counter[], IntList path){
		// The spec's flags, not this method's name, decide which strategy runs.
		return expand(references,groupQualifiedReferences,messageQualifiedReferences,counter,path);
	}

	final StateStack buildSequence(StateStack references, StateStack messageQualifiedReferences, int counter[], IntList path){
		// Forwards to the four-argument expand, which picks its strategy from isLeading and
		// isMarked the same way.
		return expand(references,messageQualifiedReferences,counter,path);
	}

	final String getName(){
		return name;
	}
}
