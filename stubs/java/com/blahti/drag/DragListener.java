package com.blahti.drag;

/*
 * Stand-in for the blahti drag library's DragListener: told when a drag starts and ends.
 */
public interface DragListener {

	void onDragStart(DragSource source, Object info, int dragAction);

	void onDragEnd();
}
