// Stand-in for the JDynamiTe template library: reads an HTML template with {VARIABLE} placeholders and dynamic blocks, fills and renders it.
package cb.jdynamite;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template: text with {NAME} variables, and blocks between
 * &lt;!-- BEGIN DYNAMIC BLOCK: name --&gt; and &lt;!-- END DYNAMIC BLOCK: name --&gt; that are
 * repeated. parseDynElem(name) appends one copy of the block filled with the variables as they
 * stand; parse() fills the rest of the template, each block replaced by its copies, and
 * toString() gives the result. A variable that is not set is rendered empty.
 */
public class JDynamiTe
{
	private static final Pattern BLOCK = Pattern.compile("<!--\\s*BEGIN DYNAMIC BLOCK:\\s*([\\w.-]+)\\s*-->(.*?)<!--\\s*END DYNAMIC BLOCK:\\s*\\1\\s*-->", Pattern.DOTALL);

	private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.-]+)\\}");

	private String template = "";

	private final Map<String, String> blocks = new LinkedHashMap<String, String>();

	private final Map<String, StringBuilder> blockOutput = new HashMap<String, StringBuilder>();

	private final Map<String, String> variables = new HashMap<String, String>();

	private String output = "";

	/**
	 * Reads the template file (UTF-8) and cuts out its dynamic blocks.
	 */
	public void setInput(String fileName) throws IOException
	{
		String text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		StringBuffer main = new StringBuffer();
		Matcher matcher = BLOCK.matcher(text);
		while(matcher.find())
		{
			blocks.put(matcher.group(1), matcher.group(2));
			matcher.appendReplacement(main, Matcher.quoteReplacement("{" + matcher.group(1) + "}"));
		}
		matcher.appendTail(main);
		template = main.toString();
	}

	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	/**
	 * The value set for the variable, or null.
	 */
	public String getVariable(String name)
	{
		return variables.get(name);
	}

	/**
	 * Appends one copy of the block, filled with the current variables.
	 */
	public void parseDynElem(String blockName)
	{
		String block = blocks.get(blockName);
		if(block != null)
		{
			blockOutput.computeIfAbsent(blockName, k -> new StringBuilder()).append(fill(block));
		}
	}

	/**
	 * Fills the template: the variables, and each block with the copies made of it.
	 */
	public void parse()
	{
		output = fill(template);
	}

	private String fill(String text)
	{
		StringBuffer out = new StringBuffer();
		Matcher matcher = VARIABLE.matcher(text);
		while(matcher.find())
		{
			String name = matcher.group(1);
			String value = blocks.containsKey(name) ? (blockOutput.containsKey(name) ? blockOutput.get(name).toString() : "") : variables.get(name);
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	@Override
	public String toString()
	{
		return output;
	}
}
