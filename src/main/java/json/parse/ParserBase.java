package json.parse;

import com.alibaba.fastjson.parser.JSONLexerBase;

public abstract class ParserBase extends JSONLexerBase {

	/**
	 * Always passes 0 to the JSONLexerBase constructor. Nothing else is set up here.
	 */
	protected ParserBase () {
		super(0);
	}

} // ParserBase
