/*
 * Declares the OR block as a dynamic-input operation whose inputs and output both report type code
 * 1. The constructor only passes the page and saved JSON to the base class with the names "Or" and
 * "OR".
 */
package certa.vics.ide.fbd.blocks;

import certa.vics.ide.FbdLoadError;
import certa.vics.ide.fbd.ADynInputsOperation;
import certa.vics.ide.fbd.FbdPage;

import org.json.JSONException;
import org.json.JSONObject;

/** Элемент логического сложения булевых значений */

public class Or extends ADynInputsOperation {
	public static String libName = "ИЛИ (OR)";
	public static String libDoc = "Логическое сложение булевых значений.<p>"+
		"Выход блока равен 1, если хотя-бы один из входов равен 1.";
	public Or(FbdPage _p,JSONObject obj)
			throws JSONException,FbdLoadError {
		super(_p,obj,"Or","OR");
	}
	/**
	 * Returns the same code as getOutputType, so every input and the output share one type.
	 */
	@Override
	protected int getInputType() { return 1; }
	@Override
	protected int getOutputType() { return 1; }

}
