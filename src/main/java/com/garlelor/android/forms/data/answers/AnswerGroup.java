/*
 * Holds the answers for one iteration of a repeat: one child answer for each child question of the
 * parent RepeatAnswer's question, in the question's child order. Most methods pass the same call
 * on to every child, covering expression parsing, calculation, validation, dirty tracking,
 * listeners, data binding, saving and files. As a DataModelNode the group sits between the repeat
 * and its children: children are created with the group as parent, so their paths and roots are
 * resolved through it. Until parseExpressions runs, the children and the summary have no
 * expressions, so getAnswerSummary returns null.
 */
package com.garlelor.android.forms.data.answers;

import android.content.Context;

import com.garlelor.android.forms.FormsLog;
import com.garlelor.android.forms.data.FormException;
import com.garlelor.android.forms.data.ReferenceColumn;
import com.garlelor.android.forms.data.ReferenceTable;
import com.garlelor.android.forms.data.Submission;
import com.garlelor.android.forms.data.XmlWriter;
import com.garlelor.android.forms.data.expressions.DataModelNode;
import com.garlelor.android.forms.data.expressions.Expression;
import com.garlelor.android.forms.data.expressions.ExpressionParser;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.questions.RepeatQuestion;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds the answers of one iteration of a repeat.
 * 
 *
 */
class AnswerGroup implements DataModelNode
{
	RepeatAnswer parent;
	Answer[] answers;
	Expression answerSummary;
	
	/**
	 * The array is sized by getChildCount and filled from the child iterator, so the two must
	 * agree. Each new child is created without a listener and then gets every listener already on
	 * the repeat, so new groups also notify those listeners.
	 */
	AnswerGroup(RepeatAnswer parent)
	{
		this.parent = parent;
		final RepeatQuestion repeatQuestion = parent.getQuestion();

		answers = new Answer[repeatQuestion.getChildCount()];
		Iterator<Question> iterator = repeatQuestion.getChildren();
		for (int i = 0; i < answers.length; ++i)
		{
			Question q = iterator.next();
			answers[i] = q.createAnswer(this, null);
			for (AnswerListener l : parent.listeners)
			{
				answers[i].addListener(l);
			}
		}
	}
	
	/**
	 * Builds fresh children and then copies state by index from the other group, so both groups
	 * must come from the same repeat question. A subclass clone may cast its argument to its own
	 * type.
	 */
	AnswerGroup(RepeatAnswer parent, AnswerGroup copy, Context context)
	{
		this(parent);
		for (int i = 0; i < answers.length; ++i)
		{
			answers[i].clone(copy.answers[i], context);
		}
	}

	/**
	 * A failure in one child is logged and skipped, so the other children and the summary are
	 * still parsed. The summary is parsed with this group as its context node.
	 */
	void parseExpressions()
	{
		for (Answer a : answers)
		{
			try
			{
				a.parseExpressions();
			}
			catch (FormException fe)
			{
				logException("AnswerGroup", "Parsing child answer expressions failed", fe);
			}
		}
		
		try 
		{
			Question question = parent.getQuestion();
			this.answerSummary = ExpressionParser.parse(this, question.getAnswerSummaryExpression());
		} catch (Exception e) 
		{
			logException("parseExpressions", "Answer summary expression parsing failed", e);
		} 
	}
	
	/**
	 * Returns null when there is no summary expression or when evaluating it throws.
	 */
	String getAnswerSummary()
	{
		String childAnswerSummary = null;
		try
		{
			if (answerSummary != null)
				childAnswerSummary = answerSummary.getValue();
		}
		catch (Exception e)
		{
			logException("getAnswerSummary", "Answer summary expression evaluation failed", e);
		}
		
		return childAnswerSummary;
	}
	
	boolean isDirty()
	{
		// Return true if any children are dirty.
		boolean isDirty = false;
		for (Answer a : answers) 
		{
			if (a.isDirty())
			{
				isDirty = true;
				break;
			}
		}
		return isDirty;
	}
	
	void setClean()
	{
		for (Answer a : answers) 
			a.setClean();
	}

	void initialValueHasBeenSet()
	{
		for (Answer a : answers) 
		{
			a.initialValueHasBeenSet();
		}
	}
	
	/**
	 * Uses &= rather than returning early, so every child is evaluated. The result is true only if
	 * all children validate, which includes a group with no children.
	 */
	boolean validate()
	{
		boolean isValid = true;
		for (Answer a : answers) 
		{
			isValid &= a.validate();
		}
		return isValid;
	}
	
	void calculate(InitialAnswers initialAnswers, Submission submission)
	{
		for (Answer a : answers) 
		{
			a.calculate(initialAnswers, submission);
		}
	}

	void applyDataBindingsForSubform()
	{
		for (Answer a : answers) 
		{
			a.applyDataBinding();
		}		
	}
	
	/**
	 * Sets each bound child from the given row of the reference table. Children with no binding
	 * column, or whose column is not in the table, are left unchanged. A parse failure is logged
	 * and the loop carries on with the next child.
	 */
	void applyDataBindingsForGroup(ReferenceTable referenceTable, int row)
	{
		for (Answer a : answers) 
		{
			String columnId = a.getQuestion().getDataBindingColumn();			
			if (columnId != null)
			{
				ReferenceColumn column = referenceTable.getColumn(columnId);
				if (column != null)
				{
					String columnValue = column.getRowValue(row);
					
					try
					{
						a.parseAnswer(columnValue);
					}
					catch (Exception e)
					{
						FormsLog.logErrorLocally("AnswerGroup","applyDataBindingsForGroup", 
								"Failed to databind answer '"+columnValue
								+"' to question '"+a.getQuestion().getPath()
								+"' from column '"+columnId
								+"' for row number '"+Integer.toString(row)
								+"' : "+e.getClass().getName()+" - "+e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Only saves the children that are both non-null and relevant.
	 * @param xmlWriter
	 * @throws IOException
	 */
	void saveAnswers(XmlWriter xmlWriter) throws IOException
	{
		for (Answer a : answers) 
		{
			if (a.hasAnswer() && a.isRelevant())
			{
				a.saveAnswer(xmlWriter);
			}
		}
	}
	
	/**
	 * Sets the child answers to null.
	 */
	void clearAnswers()
	{
		for (Answer a : answers) 
			a.clearAnswer();		
	}
	
	/**
	 * Discards the files used by the child answers.
	 */
	void discardFiles()
	{
		for (Answer a : answers) 
			a.discardFiles();
	}


	public void addListener(AnswerListener listener)
	{
		for (Answer a : answers) 
			a.addListener(listener);
	}
	
	/**
	 * The |= makes sure removal is tried on every child. The result is true if at least one child
	 * held the listener.
	 */
	public boolean removeListener(AnswerListener listener)
	{
		boolean wasRemoved = false;
		for (Answer a : answers) 
			wasRemoved |= a.removeListener(listener);
		return wasRemoved;
	}
	
	void removeAllListeners()
	{
		for (Answer a : answers)
			a.removeAllListeners();
	}
	
	@Override
	public String getNodeName()
	{
		return parent.getNodeName();
	}
	
	@Override
	public String getPath() 
	{
		return parent.getPath(this);
	}

	@Override
	public DataModelNode getRoot() 
	{
		return parent.getRoot();
	}

	@Override
	public DataModelNode getParent() 
	{
		// The parent of a group is the parent of its repeat answer.
		return parent.getParent();
	}

	@Override
	public Vector<DataModelNode> getChildren(String nodeName) 
	{
		// Wraps the single matching child in a new vector, and returns null rather than an empty
		// vector when nothing matches.
		DataModelNode child = getChild(nodeName);
		Vector<DataModelNode> v = null;
		if (child != null)
		{
			v = new Vector<DataModelNode>();
			v.add(child);
		}
		return v;
	}
	
	/**
	 * Returns the child answer with the given node name, or null if there is none.
	 */
	@Override
	public DataModelNode getChild(String nodeName) 
	{
		// Compares by node name, which is the child question's identifier, and returns the first
		// match.
		for (Answer a : answers)
		{
			if (a.getNodeName().equals(nodeName))
				return a;
		}
		
		return null;
	}
	
	@Override
	public DataModelNode getChild(int index) 
	{
		// There is no bounds check, so an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		return answers[index];
	}
	
	@Override
	public int childCount()
	{
		return answers.length;
	}
	
	public void addFilePaths(Collection<String> filePaths)
	{
		for (Answer a : answers)
			a.addFilePaths(filePaths);
	}

	private void logException(String methodName, String errorIntro, Exception e) 
	{
		String message = e.getClass().getName();
		String error = e.getMessage();
		if (error != null && error.length() != 0) 
		{
			message += " - " + error;
		}
		// The message joins the intro text, this group's path, the exception class name and any
		// non-empty exception message.
		FormsLog.logErrorLocally(getClass().getName(), methodName, errorIntro + " for answer '" + getPath() + "' " + message);
	}


}
