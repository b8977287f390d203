// Stand-in for the persistence framework's ConsoleOut: prints a start-up message on the console.
package com.adventnet.persistence;

/**
 * Messages for the person who starts the server.
 */
public class ConsoleOut
{
	public static void println(String message)
	{
		System.out.println(message);
	}
}
