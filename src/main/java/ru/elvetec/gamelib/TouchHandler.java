package ru.elvetec.gamelib;

abstract class TouchHandler {

	/**
	 * Click calls contains rather than a click handler. Event types not listed are ignored.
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
			contains(e.normX, e.normY);
			break;
		case Move:
			onMove(e.normX, e.normY, e.timestamp);
			break;
		default:
			break;
		}
	}
	abstract void onTouchDown();

	abstract void onSelect(float x, float y);

	abstract void onDeselectAll();

	abstract void onRelease();

	abstract void onMove(float x, float y, long timestamp);

	abstract void contains(float x, float y);

	abstract void onReset();

	abstract void onLongPress();

	abstract void updateLayout();

	abstract void onCancel();
}
