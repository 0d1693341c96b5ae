package alib;

/**
 * Receives the output of Envir.runCmdInProcess.
 */
public interface EnvirCallback
{
	void onRunCmd(String command, String output);
}
