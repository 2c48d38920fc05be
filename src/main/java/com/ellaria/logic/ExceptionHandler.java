package com.ellaria.logic;

/**
 * Reports uncaught exceptions through App.logError, then hands them on to the handler that was the
 * default before this one, or prints them as the JVM does when there was none.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final App app;
	private final Thread.UncaughtExceptionHandler previous;
	
	public ExceptionHandler(App app)
	{
		this.app = app;
		previous = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// Failures while the app is shutting down are not reported.
		if (!app.isFinishing())
		{
			StringBuilder text = new StringBuilder(e.toString());
			text.append("\n\n");
			StackTraceElement[] trace = e.getStackTrace();
			for (int i = 0; i < Math.min(trace.length, 10); ++i)
			{
				text.append(trace[i].getClassName()).append('.').append(trace[i].getMethodName());
				text.append('(').append(trace[i].getFileName()).append(':').append(trace[i].getLineNumber()).append(")\n");
			}
			App.logError("uncaughtException", text.toString(), e.getClass().getName());
		}
		
		if (previous != null)
		{
			previous.uncaughtException(t, e);
		}
		else
		{
			// What the JVM does when no default handler is set.
			System.err.print("Exception in thread \"" + t.getName() + "\" ");
			e.printStackTrace();
		}
	}
}
