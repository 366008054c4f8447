package ru.elvetec.gamelib;

/**
 * Every handler throws AbstractMethodError. A subclass must override each callback that its touch
 * handling can trigger.
 */
public class SceneActor extends TouchHandler {

   @Override
    protected void onTouchDown() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onSelect(float deltaX, float deltaY) {
       throw new AbstractMethodError();
    }

   @Override
    protected void onMove(float deltaX, float deltaY, long totalMs) {
       throw new AbstractMethodError();
   }

   @Override
    protected void updateLayout() {
       throw new AbstractMethodError();
   }

   @Override
    protected void contains(float thisScreenX, float thisScreenY) {
       throw new AbstractMethodError();
   }

   @Override
    protected void onLongPress() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onCancel() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onReset() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onDeselectAll() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onRelease() {
       throw new AbstractMethodError();
   }
}
