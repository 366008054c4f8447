/*
 * Application subclass that adds nothing to the library's base application.
 */
package asd.kids_games.dragon_rider;

public class GameApplication extends ru.elvetec.gamelib.GameApplication {
}
