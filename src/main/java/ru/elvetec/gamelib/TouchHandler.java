/*
 * Routes a screen input event to an abstract callback chosen by its type. Select, Click and Move
 * pass normalized coordinates, and Move also passes the timestamp. Subclasses implement the
 * callbacks and the layout, draw, show, hide and back methods.
 */
package ru.elvetec.gamelib;

abstract class TouchHandler {

	/**
	 * Event types not listed are ignored.
	 */
	void dispatchEvent(ScreenManager.InputEvent e) {
		switch (e.type) {
		case Select:
			onSelect(e.normX, e.normY);
			break;
		case DeselectAll:
			onDeselectAll();
			break;
		case Click:
			onClick(e.normX, e.normY);
			break;
		case Move:
			onMove(e.normX, e.normY, e.timestamp);
			break;
		default:
			break;
		}
	}
	abstract void logScreenView();

	abstract void onSelect(float x, float y);

	abstract void onDeselectAll();

	abstract void onBack();

	abstract void onMove(float x, float y, long timestamp);

	abstract void onClick(float x, float y);

	abstract void onHide();

	abstract void layout();

	abstract void draw();

	abstract void onShow();
}
