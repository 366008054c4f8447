/*
 * Subclass of TouchHandler in which every overridden callback throws AbstractMethodError when
 * called, covering drawing, layout, touch, show, hide and back events. A subclass has to override
 * each callback that is actually invoked, because reaching one of these bodies fails at run time
 * rather than at compile time.
 */
package ru.elvetec.gamelib;

public class SceneActor extends TouchHandler {

   @Override
    protected void logScreenView() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onSelect(float x, float y) {
       throw new AbstractMethodError();
    }

   @Override
    protected void onMove(float x, float y, long timestamp) {
       throw new AbstractMethodError();
   }

   @Override
    protected void draw() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onClick(float x, float y) {
       throw new AbstractMethodError();
   }

   @Override
    protected void layout() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onShow() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onHide() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onDeselectAll() {
       throw new AbstractMethodError();
   }

   @Override
    protected void onBack() {
       throw new AbstractMethodError();
   }
}
