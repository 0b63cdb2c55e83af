/**
 * The game's two text sprites. SpriteText.drawLayout compares itself with them to pick the lift
 * and the colours of the characters that Font draws.
 */
final class TextStyles 
{
	/**
	 * Set in startApp; the test sets styleB briefly, then back to null.
	 */
	static SpriteText styleA;
	static SpriteText styleB;
}
