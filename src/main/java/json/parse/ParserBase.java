package json.parse;

public abstract class ParserBase extends Codec {

	/**
	 * Always passes 0 to the Codec constructor. Nothing else is set up here.
	 */
	protected ParserBase () {
		super(0);
	}

} // ParserBase
