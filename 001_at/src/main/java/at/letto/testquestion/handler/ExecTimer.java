package at.letto.testquestion.handler;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.tools.threads.CallAdapter;
import at.letto.tools.threads.TimerCall;

import daten.database.Question;

import java.lang.reflect.Method;

import letto.components.Msg;

public class ExecTimer {

	/**
	 * Calls methodName on handler by reflection through TimerCall with a limit of timeoutms. It
	 * returns the result on OK. Every other status reports an error and returns null, as does a
	 * null result.
	 */
	public static Object execWithTimer(Object handler, int timeoutms, String methodName, Object... obj) {
		TimerCall.CallResult ret = TimerCall.callMethode(new CallAdapter() {

			Object handler = null;
			String methodName = "";
			Object[] params = new Object[0];

			/* execWithTimer+"-Methodenname" */
			@Override
			public String getMethodeName() {
				return "ExecTimer.execWithTimer-" + ((handler!=null) ? handler.getClass()+"."+methodName : "");
			}

			@Override
			public String getMethodeInfo() {
				return params.length + "-Parameter";
			}

			/*
			 * obj[0] handler für Methode obj[1] Methodenname obj[2] Parameter für Methode
			 */
			@Override
			public Object callMethode(Object... obj) {
				// The arguments arrive in the order handler, methodName, parameter array, as
				// passed to callMethode below. A null handler returns null.
				handler = obj[0];
				methodName = (String) obj[1];
				params = (Object[]) obj[2];
				if (handler == null)
					return null;
				try {
					Method method = null; 
					if (params!=null && params.length>0){
						// Lookup uses the runtime classes of the arguments, so parameter types
						// must match exactly. A null argument ends in the outer catch and the call
						// returns null.
						Class[] cArg = new Class[params.length];
						int i=0;
						for (Object p : params) {
							cArg[i++]=p.getClass();
						}
						try {
							method = handler.getClass().getMethod(methodName, cArg);
						} catch (Exception e) {
							// kann stattfinden, wenn als Parameter Question erwartet wird, aber Aufrufer ein LettoQuestion übergibt
							// Problem: handler.getClass().getMethod(methodName, cArg) sucht nicht nach den Interfaces
							// wenn die Question des Aufrufers kein Objekt der Klasse Question ist, sondern nur ein Interface impementiert hat.
							for(int j=0;j<cArg.length; j++) {
								// The retry only maps Question to LettoQuestion; other
								// interface-typed parameters still fail the lookup.
								if (cArg[j]==Question.class) cArg[j]=LettoQuestion.class;
							}
							method = handler.getClass().getMethod(methodName, cArg);	
						}
					} else {
						method = handler.getClass().getMethod(methodName);
					}
						
					if (method == null)
						return null;
					Class<?> retType = method.getReturnType();
					if (retType == Void.TYPE) {		
						method.invoke(handler, params);
						return null;
					} else {
						return method.invoke(handler, params);
					}
				} catch (Exception e) {
					// A cause with message "Abbruch" is rethrown so that cancellation passes
					// through TimerCall instead of being logged as a failed call.
					if (e.getCause() != null && "Abbruch".equals(e.getCause().getMessage()))
						throw new RuntimeException("Abbruch");
					Msg.err("Methode " + methodName + " konnte nicht aufgerufen werden", e.getMessage());
					return null;
				}
			}

		}, timeoutms, handler, methodName, obj);
		if (ret.status == TimerCall.RESULT.OK) {
			return ret.getResult();
		} else if (ret.status == TimerCall.RESULT.TIMEOUT) {
			Msg.err("Timeout bei der Ergebnisberechnung!","");
		} else if (ret.status == TimerCall.RESULT.TIMEOUTKILLED) {
			Msg.err("Timeout bei der Ergebnisberechnung bei dem der Task brutal gekilled wurde!","");
		} else if (ret.status == TimerCall.RESULT.ZOMBIE) {
			Msg.err("Timeout beim der Ergebnisberechnung bei dem der Task als Zombie hängenblieb!","");
		} else if (ret.status == TimerCall.RESULT.RUNTIMEEXCEPTION) {
			ret.getRuntimeException().printStackTrace();
			Msg.err("Runtime-Exception", ret.getRuntimeException().getStackTrace().toString());

		} else if (ret.status == TimerCall.RESULT.EXCEPTION) {
			ret.getException().printStackTrace();
			Msg.err("Exception", ret.getException().getStackTrace().toString());
		} else if (ret.status == TimerCall.RESULT.ERROR) {
			Msg.err("undefinierter Error bei der Berechnung!", ret.getError().toString());
		} else {
			Msg.err("undefinierter Error bei der Berechnung!","");
		}
		return null;
	}
}
