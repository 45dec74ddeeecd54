/*
 * Lets an object supply its own JSON text through toJSONString.
 */
package cytevel.javacore.json;

public interface JSONString 
{
	String toJSONString();
}
