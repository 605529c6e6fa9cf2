/*
 * Walks a form definition DOM in one pass. It checks the root, takes the single model element
 * under instance, collects resource identifiers and calls setModel, and only then reads the
 * answers and questions. The form is therefore LOADING while they are built and READY once
 * setQuestions runs. Questions are built bottom-up by recursion through readQuestion, each child's
 * path extending its parent's. A structural problem after setModel throws FormException and leaves
 * the form LOADING with no questions.
 */
package com.garlelor.android.forms.data;

import com.garlelor.android.forms.data.answers.InitialAnswers;
import com.garlelor.android.forms.data.questions.ProtoQuestion;
import com.garlelor.android.forms.data.questions.Question;
import com.garlelor.android.forms.data.questions.QuestionItem;

import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a form's definition document (namespace-aware DOM, as ServerConnector parses it) into the
 * form: its model and then its questions and initial answers.
 *
 * <form>
 *   <instance><model xmlns="...">initial answers, an element with elements inside is a group</model></instance>
 *   <resources><resource>identifier</resource>...</resources>
 *   <body>input, select, repeat, image, signature and sketch elements</body>
 * </form>
 *
 * A question's attributes are the ProtoQuestion fields; any other attribute is an extra
 * attribute. A select's item children are its options, a repeat's element children its questions.
 */
public final class FormDefinitionReader
{
	public static void read(Form form, Document document) throws FormException
	{
		Element root = document.getDocumentElement();
		// The root name is compared without regard to case; a null root also fails.
		if ((root == null) || !"form".equalsIgnoreCase(root.getNodeName()))
			throw new FormException("FormDefinitionReader.read missing or invalid root element");

		// A missing instance gives an empty list, so it fails the same count check as two model
		// elements.
		Vector<Element> instance = childElements(child(root, "instance"));
		if (instance.size() != 1)
			throw new FormException("FormDefinitionReader.read the instance must hold one model element");
		Element model = instance.firstElement();
		// Paths begin at the model, so a model element named survey gives "/survey"; getLocalName
		// depends on the namespace-aware parse.
		String modelPath = "/" + model.getLocalName();

		Vector<String> resources = new Vector<String>();
		for (Element resource : childElements(child(root, "resources")))
			resources.add(resource.getTextContent().trim());
		form.setModel(model.getLocalName(), model.getNamespaceURI(),
			resources.isEmpty() ? null : resources.toArray(new String[resources.size()]));

		InitialAnswers initialAnswers = new InitialAnswers(model.getLocalName(), form.isOneshot());
		readInitialAnswers(initialAnswers, model, modelPath);

		Vector<Question> questions = new Vector<Question>();
		for (Element element : childElements(child(root, "body")))
			questions.add(readQuestion(element, modelPath));
		form.setQuestions(questions, initialAnswers);
	}

	private static void readInitialAnswers(InitialAnswers initialAnswers, Element group, String path)
	{
		for (Element element : childElements(group))
		{
			String name = element.getLocalName();
			// An element with element children is a group: its own text is ignored and its
			// children are read under path plus its name, for example /survey/address.
			if (!childElements(element).isEmpty())
			{
				initialAnswers.groupStart(name);
				readInitialAnswers(initialAnswers, element, path + "/" + name);
				initialAnswers.groupEnd(name);
			}
			// An empty element is no answer.
			else if (element.getTextContent().trim().length() > 0)
				initialAnswers.add(path, name, element.getTextContent());
		}
	}

	private static Question readQuestion(Element element, String parentPath) throws FormException
	{
		String kind = element.getNodeName();
		String identifier = element.getAttribute("id");
		// getAttribute returns an empty string for a missing attribute, so this single test
		// catches both a missing and an empty id.
		if (identifier.length() == 0)
			throw new FormException("FormDefinitionReader.readQuestion <" + kind + "> without an id");
		ProtoQuestion pq = new ProtoQuestion(identifier, parentPath + "/" + identifier);

		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); ++i)
		{
			Attr attribute = (Attr)attributes.item(i);
			String value = attribute.getValue();
			// Any attribute name not listed, including a misspelled one, becomes an extra
			// attribute rather than an error.
			switch (attribute.getName())
			{
				case "id": break;
				case "type": pq.setType(value); break;
				case "title": pq.setStaticTitle(value); break;
				case "dynamicTitle": pq.setDynamicTitle(value); break;
				case "description": pq.setStaticDescription(value); break;
				case "dynamicDescription": pq.setDynamicDescription(value); break;
				case "required": pq.setRequired(value); break;
				case "relevant": pq.setRelevant(value); break;
				case "readonly": pq.setReadonly(value); break;
				case "calculated": pq.setCalculated(value); break;
				case "constraint": pq.setConstraint(value); break;
				case "constraintError": pq.setConstraintError(value); break;
				case "answerSummary": pq.setAnswerSummary(value); break;
				case "calculatedInitialAnswer": pq.setCalculatedInitialAnswer(value); break;
				case "optionsFilter": pq.setOptionsFilter(value); break;
				// Boolean.parseBoolean gives true only for "true" in any letter case; every other
				// value gives false.
				case "hidden": pq.setHidden(Boolean.parseBoolean(value)); break;
				default: pq.addExtraAttribute(attribute.getName(), value);
			}
		}

		for (Element child : childElements(element))
		{
			// Items and child questions are collected for every element kind; the element name
			// decides the type only afterwards.
			if ("item".equalsIgnoreCase(child.getNodeName()))
				pq.addItem(new QuestionItem(child.getAttribute("label"), child.getAttribute("value")));
			else
				pq.addChild(readQuestion(child, pq.getPath()));
		}

		Question.Type type;
		if ("input".equalsIgnoreCase(kind))
			type = Question.typeFromInputTypeName(pq.getType());
		else if ("select".equalsIgnoreCase(kind))
			type = Question.Type.SELECT;
		else if ("repeat".equalsIgnoreCase(kind))
			type = Question.Type.REPEAT;
		else if ("image".equalsIgnoreCase(kind))
			type = Question.Type.IMAGE;
		else if ("signature".equalsIgnoreCase(kind))
			type = Question.Type.SIGNATURE;
		else if ("sketch".equalsIgnoreCase(kind))
			type = Question.Type.SKETCH;
		else
			throw new FormException("FormDefinitionReader.readQuestion unrecognized question element <" + kind + ">");
		// RepeatQuestion needs its children.
		if ((type == Question.Type.REPEAT) && !pq.hasChildren())
			throw new FormException("FormDefinitionReader.readQuestion repeat '" + identifier + "' has no questions");
		// Question.questionFromType builds the concrete question from the type and the collected
		// fields.
		return Question.questionFromType(type, pq);
	}

	/** The first child element with this name, or null. */
	private static Element child(Element parent, String name)
	{
		// Matches the node name without regard to case and returns the first match; a null parent
		// has no children, so it yields null.
		for (Element element : childElements(parent))
			if (name.equalsIgnoreCase(element.getNodeName()))
				return element;
		return null;
	}

	/** The element children in document order; none for a null parent. */
	private static Vector<Element> childElements(Element parent)
	{
		Vector<Element> elements = new Vector<Element>();
		NodeList children = (parent == null) ? null : parent.getChildNodes();
		for (int i = 0; (children != null) && (i < children.getLength()); ++i)
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element)children.item(i));
		return elements;
	}
}
