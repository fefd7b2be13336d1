package com.blahti.drag;

/*
 * Stand-in for the blahti drag library's DragSource: the view a drag starts from (the selection
 * handles' DragLayer).
 */
public interface DragSource {
}
