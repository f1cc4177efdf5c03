package certa.vics.ide.code;

import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.Program;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariablesEditor;

import java.util.HashMap;
import java.util.HashSet;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

/**
 * Highlights program code as the compiler reads it: whitespace-separated words, whole-line
 * comments starting with # or //, the block words Main, Sub and End..., command names, labels
 * (":name" and jump targets), subprogram names, numbers and variable full names
 * ("Dom.t.name", "Dom.t.name[i]", "Dom.t.name.size"). Names are matched without case.
 */
public class VicsCodeTokenMaker extends AbstractTokenMaker {
	/** Kind of a command name. */
	public static final int COMMAND = Token.FUNCTION;
	/** Kind of a label. */
	public static final int LABEL = Token.PREPROCESSOR;
	/** Kind of a subprogram name. */
	public static final int SUB = Token.RESERVED_WORD_2;

	/** The instance made last by the token maker factory; CodeEditor reads it after setting the style. */
	public static VicsCodeTokenMaker lastInstance;

	/** Upper-cased command, subprogram and label names with their kinds. */
	private HashMap<String, Integer> words = new HashMap<String, Integer>();
	/** Upper-cased variable full names, without element index or ".size". */
	private HashSet<String> variables = new HashSet<String>();

	public VicsCodeTokenMaker() {
		lastInstance = this;
	}

	@Override
	public TokenMap getWordsToHighlight() {
		return new TokenMap(true);
	}

	/** Takes command names from the device, and subprogram and label names from the compiled code. */
	public void updateIdentifiers(Program program) {
		HashMap<String, Integer> w = new HashMap<String, Integer>();
		for (String cmd : program.device.CommandMap.keySet())
			w.put(cmd.toUpperCase(), COMMAND);
		for (String label : program.MainCode.Labels.keySet())
			w.put(label.toUpperCase(), LABEL);
		for (CodeBlock sub : program.Subs.values()) {
			w.put(sub.Name.toUpperCase(), SUB);
			for (String label : sub.Labels.keySet())
				w.put(label.toUpperCase(), LABEL);
		}
		words = w;
	}

	/** Takes the variable names from the variables editor. */
	public void updateVariables(VariablesEditor ved) {
		HashSet<String> v = new HashSet<String>();
		for (VariableDef vd : ved.getAllDefines())
			v.add(vd.getFullName().toUpperCase());
		variables = v;
	}

	@Override
	public boolean getMarkOccurrencesOfTokenType(int type) {
		return type == Token.IDENTIFIER || type == Token.VARIABLE || type == LABEL || type == SUB;
	}

	/** The kind of one word. */
	int wordType(String word) {
		String w = word.toUpperCase();
		if (w.startsWith(":"))
			return LABEL;
		if (w.equals("MAIN") || w.equals("SUB") || w.startsWith("END"))
			return Token.RESERVED_WORD;
		Integer t = words.get(w);
		if (t != null)
			return t;
		if (w.matches("[-+]?0X[0-9A-F]+"))
			return Token.LITERAL_NUMBER_HEXADECIMAL;
		if (w.matches("[-+]?[0-9]+"))
			return Token.LITERAL_NUMBER_DECIMAL_INT;
		if (w.matches("[-+]?[0-9]*\\.[0-9]+"))
			return Token.LITERAL_NUMBER_FLOAT;
		if (w.endsWith(".SIZE"))
			w = w.substring(0, w.length() - 5);
		else if (w.endsWith("]") && w.indexOf('[') > 0)
			w = w.substring(0, w.indexOf('['));
		if (variables.contains(w))
			return Token.VARIABLE;
		return Token.IDENTIFIER;
	}

	@Override
	public Token getTokenList(Segment text, int initialTokenType, int startOffset) {
		resetTokenList();
		char[] array = text.array;
		int end = text.offset + text.count;
		// Document offset of array[i] is i + shift.
		int shift = startOffset - text.offset;
		int i = text.offset;
		boolean first = true;
		while (i < end) {
			int start = i;
			if (Character.isWhitespace(array[i])) {
				while (i < end && Character.isWhitespace(array[i]))
					i++;
				addToken(array, start, i - 1, Token.WHITESPACE, start + shift);
				continue;
			}
			// A comment is a whole line whose first word starts with # or //.
			if (first && (array[i] == '#' || (array[i] == '/' && i + 1 < end && array[i + 1] == '/'))) {
				addToken(array, start, end - 1, Token.COMMENT_EOL, start + shift);
				break;
			}
			first = false;
			while (i < end && !Character.isWhitespace(array[i]))
				i++;
			addToken(array, start, i - 1, wordType(new String(array, start, i - start)), start + shift);
		}
		addNullToken();
		return firstToken;
	}
}
