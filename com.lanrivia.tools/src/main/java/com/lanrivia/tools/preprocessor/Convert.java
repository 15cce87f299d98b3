/*
 * Rewrites a Java or XML file so that blocks guarded by $codepro.preprocessor.if, elseif and endif
 * directives are commented out or left active for a target version. processFile reads the text,
 * and processSource walks the directives with the inner Statement class. Each Statement parses the
 * next one from its own end offset and checks that they form if, optional elseifs, endif chains
 * with no nesting. Each block's comment markers are first checked against what the source version
 * implies, then written again for the target version. The static set of valid versions must be
 * installed before any conditional is parsed, since each expression's constant is looked up in it.
 */
package com.lanrivia.tools.preprocessor;

import com.lanrivia.tools.ToolsLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class Convert {

	/**
	 * Versions the input is assumed to be laid out for and the output should match;
	 * Statement.appendSource reads them through the enclosing instance.
	 */
	private VersionIdentifier _sourceVersion;
	private VersionIdentifier _targetVersion;
	private IProgressMonitor progressMonitor;

	/**
	 * Shared by every instance; it holds the version constants an expression may name, matched
	 * through VersionIdentifier.equals and hashCode. It must contain the dev identifier for
	 * "version == dev" to parse.
	 */
	private static HashSet _validVersions;
	
	public Convert(VersionIdentifier sourceVersion, VersionIdentifier targetVersion, IProgressMonitor monitor) {
		_sourceVersion = sourceVersion;
		_targetVersion = targetVersion;
		progressMonitor = monitor;
	}

	/**
	 * Only names ending in .java or .xml are transformed; any other file keeps its text and is
	 * written unchanged when dstFile is a different file.
	 */
	public void processFile(File srcFile, File dstFile) throws CoreException {
		progressMonitor.beginTask("  processing " + srcFile.getPath() + 
						"\n    to " + dstFile.getPath(), 1);

		String oldSource = readSource(srcFile);

		String newSource = oldSource;
		try {
			if (srcFile.getName().endsWith(".java")) {
				newSource = processSource(JAVA_START_COMMENT, JAVA_END_COMMENT, oldSource);
			} else if (srcFile.getName().endsWith(".xml")) {
				newSource = processSource(XML_START_COMMENT, XML_END_COMMENT, oldSource);
			}
		} catch (Exception e) {
			// Builds a message from the file path and each message along the cause chain, one per
			// line, using the exception class name when a message is empty.
			String lineSeparator = System.getProperty("line.separator");
			StringBuffer buf = new StringBuffer(200);
			buf.append("Problem parsing source file: ");
			buf.append(srcFile.getPath());
			Throwable c = e;
			while (c != null) {
				String msg = c.getMessage();
				if ((msg == null) || (msg.trim().length() == 0)) {
					msg = c.getClass().getName();
				}
				buf.append(lineSeparator + msg);
				c = c.getCause();
			}
			throw createException(buf.toString(), e);
		}

		// If we are producing a new file, or we changed source,
		// write out the destination file

		if ( (! srcFile.equals(dstFile)) || (! oldSource.equals(newSource))) {
			writeSource(dstFile, newSource);
		}
	}

	/**
	 * Sizes the buffer from the file length and fills it with a single read using the platform
	 * default charset; the string holds as many characters as that read returned.
	 */
	private String readSource(File srcFile) throws CoreException {
		String source;
		FileReader reader = null;
		try {
			char[] cbuf = new char[(int) srcFile.length()];
			reader = new FileReader(srcFile);
			int count = reader.read(cbuf);
			source = new String(cbuf, 0, count);
		} catch (FileNotFoundException e) {
			// A missing file is reported by its path alone, with no cause attached.
			throw createException("Source file not found: " + srcFile.getPath(), null);
		} catch (IOException e) {
			throw createException("IOException reading source: " + srcFile.getPath(), e);
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
		return source;
	}

	/**
	 * The first Statement is a NO_OP placeholder whose end offset is 0, so its parse finds the
	 * first directive in the file. The text before that directive goes through
	 * appendLeadingSource, each directive and the block after it through appendSource, and the
	 * last endif through appendTrailingSource. The output is rebuilt in order with no gaps.
	 */
	private String processSource(String commentStart, String commentEnd,
							String source) throws CoreException {
		Statement stmt = new Statement(commentStart, commentEnd);

		Statement nextStmt = stmt.parse(source);

		// Don't do anything if there are no $CODEPRO.PREPROCESSOR statements in the file

		if (nextStmt == null) {
			return source;
		}

		StringBuffer buf = new StringBuffer();

		stmt.appendLeadingSource(source, nextStmt, buf);

		stmt = nextStmt;

		nextStmt = stmt.parse(source);
		while (nextStmt != null) {
			stmt.appendSource(source, nextStmt, buf);
			stmt = nextStmt;
			nextStmt = stmt.parse(source);
		}

		stmt.appendTrailingSource(source, buf);

		return buf.toString();
	}

	/**
	 * Replaces dstFile's contents with the text, using the platform default charset.
	 */
	private void writeSource(File dstFile, String source) throws CoreException {
		FileWriter writer = null;
		try {
			writer = new FileWriter(dstFile);
			writer.write(source);
			writer.close();
		} catch (IOException e) {
			throw createException("IOException writing to destination file: " + dstFile.getPath(), e);
		} finally {
			if (writer != null) {
				try { writer.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * Directives are matched case-sensitively against this lowercase form, e.g.
	 * $codepro.preprocessor.if.
	 */
	private static final String STATEMENT_PREFIX = "$CODEPRO.PREPROCESSOR.".toLowerCase();

	private static final String IF_TOKEN = STATEMENT_PREFIX + "if";
	private static final String ELSEIF_TOKEN = STATEMENT_PREFIX + "elseif";
	private static final String ENDIF_TOKEN = STATEMENT_PREFIX + "endif";

	private static final int NO_OP = 0;
	private static final int IF_OP = 1;
	private static final int ELSEIF_OP = 2;
	private static final int ENDIF_OP = 3;

	/**
	 * Maps the full directive token, prefix included, to its operation code; the Statement
	 * constructor rejects any other token.
	 */
	private static final HashMap OP_MAP = new HashMap();
	static {
		OP_MAP.put(IF_TOKEN, new Integer(IF_OP));
		OP_MAP.put(ELSEIF_TOKEN, new Integer(ELSEIF_OP));
		OP_MAP.put(ENDIF_TOKEN, new Integer(ENDIF_OP));
	}

	private static final String LESS_THAN_TOKEN = "<";
	private static final String LESS_THAN_OR_EQUAL_TOKEN = "<=";
	private static final String EQUAL_TOKEN = "==";
	private static final String GREATER_THAN_OR_EQUAL_TOKEN = ">=";
	private static final String GREATER_THAN_TOKEN = ">";
	private static final String NOT_EQUAL_TOKEN = "!=";
	private static final String BETWEEN_TOKEN = "><";  // inclusive

	private static final int NO_COMPARISON = 0;
	private static final int LESS_THAN = 1;
	private static final int LESS_THAN_OR_EQUAL = 2;
	private static final int EQUAL = 3;
	private static final int GREATER_THAN_OR_EQUAL = 4;
	private static final int GREATER_THAN = 5;
	private static final int NOT_EQUAL = 6;
	private static final int BETWEEN = 7;

	/**
	 * Keys are the operator text exactly as written after version, e.g. ">=" or "><". The between
	 * form takes two constants joined by a colon, as in "version >< 1.0:2.0".
	 */
	private static final HashMap COMPARISON_MAP = new HashMap();
	static {
		COMPARISON_MAP.put(LESS_THAN_TOKEN, new Integer(LESS_THAN));
		COMPARISON_MAP.put(LESS_THAN_OR_EQUAL_TOKEN, new Integer(LESS_THAN_OR_EQUAL));
		COMPARISON_MAP.put(EQUAL_TOKEN, new Integer(EQUAL));
		COMPARISON_MAP.put(GREATER_THAN_OR_EQUAL_TOKEN, new Integer(GREATER_THAN_OR_EQUAL));
		COMPARISON_MAP.put(GREATER_THAN_TOKEN, new Integer(GREATER_THAN));
		COMPARISON_MAP.put(NOT_EQUAL_TOKEN, new Integer(NOT_EQUAL));
		COMPARISON_MAP.put(BETWEEN_TOKEN, new Integer(BETWEEN));
	}

	/**
	 * Version text that VersionIdentifier treats as the development build rather than a number.
	 */
	public static final String DEV_TOKEN = "dev";

	/**
	 * One parsed directive, spanning _start to _end in the source, including any comment start
	 * before it and any comment end after its closing $. A Statement built by the public
	 * constructor has NO_OP and serves only as the starting point of the chain.
	 */
	private class Statement {

		private final String _commentStart;
		private final String _commentEnd;
		private int _start;
		private int _end;
		private String _opToken;
		private int _op = NO_OP;
		private int _comparison = NO_COMPARISON;
		private VersionIdentifier _version;
		private VersionIdentifier _versionHigh;

		public Statement(String commentStart, String commentEnd) {
			_commentStart = commentStart;
			_commentEnd = commentEnd;
		}

		/**
		 * start is the offset of the prefix as found by parse. The constructor parses the
		 * operation and the expression up to a closing $ on the same line. It then widens _start
		 * and _end to cover adjacent comment markers separated only by whitespace.
		 */
		private Statement(String commentStart, String commentEnd, String source, int start)
				throws CoreException {
			this(commentStart, commentEnd);

			// find what operation is associated with this statement

			_start = start;
			_end = start + STATEMENT_PREFIX.length();
			// The operation name is the run of letters right after the prefix, so
			// "$codepro.preprocessor.elseif version" gives a token ending at "elseif".
			while ( (_end < source.length()) && Character.isLetter(source.charAt(_end))){
				++_end;
			}

			_opToken = source.substring(_start, _end);

			Integer op = (Integer) OP_MAP.get(_opToken);
			if (op == null) {
				// parseException always throws, so op is not null below.
				parseException(source, "Unknown preprocessor operation: " + _opToken);
			}
			_op = op.intValue();

			// look backwards and see if there is a comment start before this statement
			int index = _start - 1;
			while (index >= 0) {
				char ch = source.charAt(index);
				if (Character.isWhitespace(ch)) {
				// ignore whitespace
				} else {
				// see if we have a comment start
					if (source.substring(0, index + 1).endsWith(_commentStart)) {
					// found a comment start, so adjust the start index
						_start = index - _commentStart.length() + 1;
					}
					break;
				}
				--index;
			}

			// find the trailing $ that ends the expression
			index = _end;
			// The expression must close with $ before any line break or the end of file; _end then
			// moves past that $.
			while (true) {
				if (index >= source.length()) {
					parseException(source, "Expected trailing $ but found end of file");
				}
				char ch = source.charAt(index);
				if (ch == '$') {
					break;
				} else if ((ch == '\r') || (ch == '\n')) {
					parseException(source, "Expected trailing $ but found end of line");
				}
				++index;
			}
			
			String expression = source.substring(_end, index).trim();

			_end = index + 1;

		// parse the expression
		
			if (_op == ENDIF_OP) {
			// make sure we have no expression
				if (expression.length() != 0) {
					parseException(source, "Unexpected expression: " + expression);
					
				}
			} else {
			// make sure we have an expression
				if (expression.length() == 0) {
					parseException(source, "Expected expression after " + _opToken);
				}
							
			// get the comparison operator
				if (!expression.startsWith("version") || (expression.length() <= 7) ||
						(Character.isLetter(expression.charAt(7)))) {
					// Reached when the expression does not begin with version followed by at least
					// one non-letter character, so "versions" and a bare "version" are both
					// rejected.
					parseException(source, "Expression must start with \"version\":" + expression);
				}

				// The operator is read from offset 7 by skipping whitespace and then every
				// character that is neither letter nor digit. For "version >= 2.1" the scan stops
				// at the 2 and the trimmed token is ">=".
				for (index = 7;
					(index < expression.length()) &&
						(Character.isWhitespace(expression.charAt(index)));
					++index) {
				}

				for (; 
					(index < expression.length()) &&
							(!Character.isLetterOrDigit(expression.charAt(index)));
						++index) {
				}
				
				String token = expression.substring(7, index).trim();
				if (token.length() == 0) {
					parseException(source, "Missing comparison operator");
				}
				Integer comparison = (Integer) COMPARISON_MAP.get(token);
				if (comparison == null) {
					parseException(source, "Unknown comparison operator: " + token);
				}
				_comparison = comparison.intValue();

				// get the version constant

				for (; 
					(index < expression.length()) &&
							(Character.isWhitespace(expression.charAt(index)));
						++index) {
				}

				// The rest of the expression is the constant. For between it is split at the first
				// colon, so "1.0:2.0" gives 1.0 and 2.0, and both halves must be in
				// _validVersions. A malformed constant makes VersionIdentifier throw
				// IllegalArgumentException, which processFile wraps.
				String versionString = expression.substring(index);
				if (_comparison == BETWEEN) {
					int pos = versionString.indexOf(':');
					if (pos < 0) {
						parseException(source, "between must have a : between the two arguments");
					}
					String version1String = versionString.substring(0, pos);
					String version2String = versionString.substring(pos+1);
				
					_version = new VersionIdentifier (version1String);
					_versionHigh = new VersionIdentifier (version2String);
					if (!_validVersions.contains(_version)) {
						parseException(source, "Invalid version constant: " + versionString);
					}
					if (!_validVersions.contains(_versionHigh)) {
						parseException(source, "Invalid upper version constant for between: " + versionString);
					}				
				} else {
					_version = new VersionIdentifier (versionString);
					if (!_validVersions.contains(_version)) {
						parseException(source, "Invalid version constant: " + versionString);
					}
				}
			}

			// We have now parsed up to and including the trailing $.  Now we check for
			// a trailing comment end, to make sure we make any adjustments for the
			// start of the next statement.

			index = _end;
			// If a comment end follows the $ after only whitespace, _end moves past it; _end then
			// marks where the following block of source begins.
			while (true) {
				if (index >= source.length()) {
					break;
				}
				char ch = source.charAt(index);
				if (Character.isWhitespace(ch)) {
				// ignore whitespace
				} else {
				// now check for the comment end
					if (source.substring(index).startsWith(_commentEnd)) {
						_end = index + _commentEnd.length();
					}
					break;
				}
				++index;
			}
		}

		/**
		 * Finds the next directive after this one and enforces the chain. After if or elseif only
		 * elseif or endif may follow; after the starting placeholder or an endif only a new if or
		 * the end of file may follow, so conditionals cannot nest. It returns null only at the end
		 * of a valid chain, and every other mismatch throws, so the switch cases never fall
		 * through.
		 */
		public Statement parse(String source) throws CoreException {
			int index = source.indexOf(STATEMENT_PREFIX, _end);
			Statement nextStmt = (index > -1)?
								new Statement(_commentStart, _commentEnd, source, index):
								null;
			switch (_op) {
				case IF_OP:
				case ELSEIF_OP:
					if ((nextStmt != null) &&
							((nextStmt._op == ELSEIF_OP) ||
							(nextStmt._op == ENDIF_OP))) {
						return nextStmt;
					}
					(nextStmt != null ? nextStmt : this).parseException(source, "Expected " + ELSEIF_TOKEN + " or " + ENDIF_TOKEN + " after " + _opToken);
				case NO_OP:
				case ENDIF_OP:
					// only a new if may follow
					if ((nextStmt == null) ||
							(nextStmt._op == IF_OP)) {
						return nextStmt;
					}
					nextStmt.parseException(source, "Expected " + IF_TOKEN);
				default:
					parseException(source, "Invalid statement operation: " + _op);
			}

			return null;
		}

		private void parseException(String source, String msg) throws CoreException {
			int lineNum = 1;
			for (int i=0; i < _start;) {
				char ch = source.charAt(i++);
				if (ch == '\r') {
					++lineNum;
					if ((i < source.length()) && (source.charAt(i) == '\n')) {
						++i;
					}
				} else if (ch == '\n') {
					++lineNum;
					if ((i < source.length()) && (source.charAt(i) == '\r')) {
						++i;
					}
				}
			}
			
			
			throw createException(msg + ": " +
							"line number " + lineNum, null);
		}
		
		/**
		 * A dev constant ignores version and answers from the development flag: == gives
		 * development, != gives its negation, and any other operator throws. Otherwise the given
		 * version is compared to the constant, and a dev version sorts below every numbered one.
		 * For example, 2.1 against "version >< 2.0:3.0" compares to 1 and then -1, so it is true.
		 */
		private boolean evaluateExpression(VersionIdentifier version, boolean development) throws CoreException {
			if (_version.isDev()) {
				switch (_comparison) {
					case EQUAL: return development;
					case NOT_EQUAL: return !development;
					default: throw createException(
								"Invalid comparison (can only use == or != with " +
								"\"dev\" keyword): " + _comparison, null);
				}
			}
			int value = version.compareTo(_version);
			switch (_comparison) {
				case LESS_THAN: return value < 0;
				case LESS_THAN_OR_EQUAL: return value <= 0;
				case EQUAL: return value == 0;
				case GREATER_THAN_OR_EQUAL: return value >= 0;
				case GREATER_THAN: return value > 0;
				case NOT_EQUAL: return value != 0;
				case BETWEEN:
					int valueHigh = version.compareTo(_versionHigh);
					return (value >= 0) && (valueHigh <= 0);
				default: throw createException(
								"Invalid comparison: " + _comparison, null);
			}
		}
		
		/**
		 * Called only on the starting placeholder. The first directive must have a comment start
		 * directly before it, since its _start was moved onto that marker. The text before the
		 * marker is copied and the marker is written again, so the directive text that
		 * appendSource adds stays inside a comment.
		 */
		public void appendLeadingSource(String source, Statement nextStmt, StringBuffer buf) throws CoreException {
			if (_op != NO_OP) {
				throw new IllegalStateException("Expected first statement");
			}

			// Make sure we have a comment start before nextStmt

			if (source.charAt(nextStmt._start) != _commentStart.charAt(0)) {
				nextStmt.parseException(source, "Expected comment start \"" + _commentStart + "\" before " + nextStmt._opToken);
			}
			buf.append(source.substring(0, nextStmt._start));

			// Put back the comment start that precedes nextStmt

			buf.append(_commentStart);		
		}
				
		/**
		 * Copies this directive's text without its own leading comment start and trailing comment
		 * end, then judges the block up to nextStmt twice. With the source version and development
		 * true, it checks the input's markers: a closing marker after $ and an opening one before
		 * the next directive both mean the block was active. With the target version and
		 * development false, it decides whether to close the comment before the block and reopen
		 * it after. An endif's block is always active.
		 */
		public void appendSource(String source, Statement nextStmt, StringBuffer buf)
			throws CoreException {
			
			if (_op == NO_OP) {
				throw new IllegalStateException("Did not expext first statement");
			}
			// append this block of source, removing any comment start/end markers that
			// are part of the raw statement

			int start = _start;
			// Markers are recognised by one character each: the start's first character at _start,
			// the end's last character at _end - 1, and the start's first character at the next
			// statement's start.
			if (source.charAt(start) == _commentStart.charAt(0)) {
				start += _commentStart.length();
			}
			int end = _end;
			if (source.charAt(end-1) == _commentEnd.charAt(_commentEnd.length()-1)) {
				end -= _commentEnd.length();
			}
			buf.append(source.substring(start, end));

			// figure out if the block is currently uncommented.  An ENDIF_OP is always
			// uncommented, since it carries no condition.  Then check that the comment
			// markers around the block agree with that.

			boolean uncomment = (_op == ENDIF_OP) || evaluateExpression(_sourceVersion, true);
			if (source.charAt(_end - 1) == _commentEnd.charAt(_commentEnd.length()-1)) {
				if (!uncomment) {
					parseException(source, "Found invalid comment end \"" + _commentEnd + "\" trailing $");
				}
			} else if (uncomment) {
				parseException(source, "Expected comment end \"" + _commentEnd + "\" trailing $");
			}
				
			if (source.charAt(nextStmt._start) == _commentStart.charAt(0)) {
				if (!uncomment) {
					nextStmt.parseException(source, "Found invalid comment start \"" + _commentStart + "\" before " + nextStmt._opToken);
				}
			} else if (uncomment) {
				nextStmt.parseException(source, "Expected comment start \"" + _commentStart + "\" before " + nextStmt._opToken);
			}

			// now figure if the next block of source needs comment markers.  If we are
			// in the last block, uncomment it, since there is no following clause that
			// will start a new block.  Otherwise, decide whether or not we need to
			// comment out the block.				

			uncomment = (_op == ENDIF_OP) || evaluateExpression(_targetVersion, false);
			if (uncomment) {
				buf.append(_commentEnd);
			} 
			buf.append(source.substring(_end, nextStmt._start));
			if (uncomment){
				buf.append(_commentStart);
			}
		}

		/**
		 * Copies the final endif's text from after its own comment start to the end of file, so
		 * its trailing comment end closes the comment left open by the previous block.
		 */
		public void appendTrailingSource(String source, StringBuffer buf) throws CoreException {
			if (_op != ENDIF_OP) {
				parseException(source, "Expected " + ENDIF_TOKEN + " before end of file");
			}

			int index = _start;
			if (source.charAt(index) == _commentStart.charAt(0)) {
				index += _commentStart.length();
			}
			buf.append(source.substring(index));
		}

	}

	public static HashSet get_validVersions() {
		return _validVersions;
	}
	
	/**
	 * Static and shared by all Convert instances; set it before processing any file that has
	 * conditional directives.
	 */
	public static void set_validVersions(HashSet versions) {
		Convert._validVersions = versions;
	}
	
	/**
	 * Wraps the message and optional cause in a CoreException using the status that ToolsLogger
	 * builds.
	 */
	private CoreException createException(String message, Throwable throwable) {
		return new CoreException(ToolsLogger.createLogStatus(message, throwable, message));
	}

	/**
	 * Comment markers for .java files; the XML pair below serves .xml files.
	 */
	static final String JAVA_START_COMMENT = "/*";
	static final String JAVA_END_COMMENT = "*/";

	static final String XML_START_COMMENT = "<!--";
	static final String XML_END_COMMENT = "-->";
}
