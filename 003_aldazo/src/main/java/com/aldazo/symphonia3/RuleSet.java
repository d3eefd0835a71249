package com.aldazo.symphonia3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maintains a list of all of the Syntax rules that are in a composite.
 */
final class RuleSet
{
	private ArrayList rules = new ArrayList();

	private Hashtable childRuleSets = new Hashtable(100);

	private Hashtable ignoredFieldIds = new Hashtable();

	final boolean load(MessageSetDef msdb, Stream in, int vid) throws IOException
	{
		int c = in.readInt();

		// load all of the rules
		for (int i = 0; i < c; i++)
		{
			int ruleType = in.readByte();

			switch (ruleType)
			{
				case (0x0):
				{
					PairedSyntaxRule rule = new PairedSyntaxRule();
					rule.load(msdb, in, vid);
					rules.add(rule);
					break;
				}
				case (0x1):
				{
					ConditionalSyntaxRule rule = new ConditionalSyntaxRule();
					rule.load(msdb, in, vid);
					rules.add(rule);
					break;
				}
				case (0x2):
				{
					ConditionalListSyntaxRule rule = new ConditionalListSyntaxRule();
					rule.load(msdb, in, vid);
					rules.add(rule);
					break;
				}
				case (0x3):
				{
					RequiredSyntaxRule rule = new RequiredSyntaxRule();
					rule.load(msdb, in, vid);
					rules.add(rule);
					break;
				}
				case (0x4):
				{
					ExclusiveSyntaxRule rule = new ExclusiveSyntaxRule();
					rule.load(msdb, in, vid);
					rules.add(rule);
					break;
				}
			}
		}

		// read count of ignored field ids
		int ignoredCount = in.readInt();

		// populate map of ignored field Ids
		if (ignoredCount > 0)
		{
			for (int i = 0; i < ignoredCount; i++)
			{
				int ignoredfieldId = in.readInt();
				ignoredFieldIds.put(new Integer(ignoredfieldId), new Integer(ignoredfieldId));
			}
		}

		int csc = in.readInt();

		// load the field rule sets
		for (int i = 0; i < csc; i++)
		{
			int csvid = in.readInt();
			RuleSet csrs = new RuleSet();

			// keep the child rule set only if it holds anything
			if (csrs.load(msdb, in, vid))
			{
				childRuleSets.put(new Integer(csvid), csrs);
			}
		}

		if (rules.isEmpty() && childRuleSets.isEmpty()
				&& ignoredFieldIds.isEmpty())
		{
			return false;
		}
		return true;
	}

	final void mergeWithFields(RuleSet ruleSet, FieldDef[] fieldDefs)
	{
		// if there was a rule set available
		if (ruleSet != null)
		{
			for (int i = 0; i < ruleSet.rules.size(); i++)
			{
				boolean validRule = true;
				// if there are ignored fields
				if (ignoredFieldIds != null && ignoredFieldIds.size() != 0)
				{
					// check the rule against the ignoredFieldIds
					SyntaxRule rule = (SyntaxRule)ruleSet.rules.get(i);

					int fid = rule.getFieldId();

					if (ignoredFieldIds.get(new Integer(fid)) != null)
					{
						// this rule applies to an ignored field, so don't apply it
						validRule = false;
						continue;
					}
				}

				if (validRule)
				{
					// append the rules
					rules.add(ruleSet.rules.get(i));
				}
			}

			// loop through all child rule sets
			for (Enumeration e = ruleSet.childRuleSets.keys(); e
					.hasMoreElements();)
			{
				int fieldIx = ((Integer)e.nextElement()).intValue();

				// if this rule set was not already here
				if (((RuleSet)childRuleSets.get(new Integer(fieldIx))) == null)
				{
					// add the rule set
					childRuleSets.put(new Integer(fieldIx), new RuleSet());
				}

				// now merge it
				((RuleSet)childRuleSets.get(new Integer(fieldIx)))
						.mergeWithSubset(
								(RuleSet)ruleSet.childRuleSets.get(new Integer(
										fieldIx)),
								fieldDefs[fieldIx].composite);
			}
		}

		// go through all of the field definitions, looking for rule sets
		for (int i = 0; i < fieldDefs.length; i++)
		{
			// if this field is a composite
			if (fieldDefs[i].kind == 1)
			{
				// if there is no rule set for this field yet
				if (((RuleSet)childRuleSets.get(new Integer(i))) == null)
				{
					// create the rule set
					RuleSet childRuleSet = new RuleSet();
					childRuleSets.put(new Integer(i), childRuleSet);
				}

				// now merge them
				((RuleSet)childRuleSets.get(new Integer(i)))
						.mergeWithFields(
								fieldDefs[i].composite.getExtension(),
								fieldDefs[i].composite.getFields());
			}
		}

		// if a valid rule set was passed
		if (ruleSet != null)
		{
			// loop through all the child rule sets
			for (Enumeration e = ruleSet.childRuleSets.keys(); e
					.hasMoreElements();)
			{
				int fieldIx = ((Integer)e.nextElement()).intValue();

				RuleSet trrs = (RuleSet)childRuleSets.get(new Integer(fieldIx));

				// if the rule set is empty
				if (trrs.rules.isEmpty() && trrs.childRuleSets.isEmpty())
				{
					childRuleSets.remove(new Integer(fieldIx));
				}
			}
		}
	}

	// should only be called from within the mergeWithFields method
	// merges two rule sets together, including the ignored field IDs
	private final void mergeWithSubset(RuleSet ruleSet,
			CompositeDefinition compositeDefinition)
	{
		if (ruleSet == null)
			return;

		// start by making a copy of the rules for the new rule set
		for (int i = 0; i < ruleSet.rules.size(); i++)
		{
			boolean validRule = true;
			// if there are ignored fields
			if (ignoredFieldIds != null && ignoredFieldIds.size() != 0)
			{
				// check the rule against the ignoredFieldIds
				SyntaxRule rule = (SyntaxRule)ruleSet.rules.get(i);

				int fid = rule.getFieldId();

				if (ignoredFieldIds.get(new Integer(fid)) != null)
				{
					// this rule applies to an ignored field, so don't
					// apply it
					validRule = false;
					continue;
				}
			}

			if (validRule)
			{
				// append the rules
				rules.add(ruleSet.rules.get(i));
			}
		}

		// copy the ignored field IDs list from the subset
		for (Enumeration e = ruleSet.ignoredFieldIds.keys(); e
				.hasMoreElements();)
		{
			int ignoredfieldId = ((Integer)e.nextElement()).intValue();
			ignoredFieldIds.put(new Integer(ignoredfieldId), new Integer(
					ignoredfieldId));
		}

		// make a copy of the rule sets for this new rules set
		for (Enumeration e = ruleSet.childRuleSets.keys(); e.hasMoreElements();)
		{
			// get the child index
			int fieldIx = ((Integer)e.nextElement()).intValue();

			// if there is no child set here
			if (((RuleSet)childRuleSets.get(new Integer(fieldIx))) == null)
			{
				// start with a new set
				childRuleSets.put(new Integer(fieldIx), new RuleSet());
			}

			// now merge the child sets together
			((RuleSet)childRuleSets.get(new Integer(fieldIx)))
					.mergeWithSubset(
							(RuleSet)ruleSet.childRuleSets.get(new Integer(
									fieldIx)),
							compositeDefinition);
		}
	}

	final int countFailures(FieldDef[] fieldDefs,
			AbstractMessageElement composite,
			AbstractMessageElement[] childValueData, BitWriter state,
			ValidationErrorCollection validationErrors, boolean applyEdifecs)
	{
		int invalidRuleCount = 0;

		// validate the rules
		for (int i = 0; i < rules.size(); i++)
		{
			SyntaxRule r = (SyntaxRule)rules.get(i);

			if (r.validate(fieldDefs, composite, childValueData, state,
					validationErrors, applyEdifecs) == false)
				invalidRuleCount++;
		}

		return invalidRuleCount;
	}

	// find the appropriate rule set for the specified child field index
	final RuleSet getChild(int fieldIx)
	{
		if (fieldIx < 0)
		{
			throw new BadParameterException("Specified index " + fieldIx
					+ " is less than zero");
		}

		return (RuleSet)childRuleSets.get(new Integer(fieldIx));
	}

	// return the list that contains all of the rule objects
	final ArrayList getRules()
	{
		return rules;
	}

	/*
	*
	* check if any rule that this rule set has is affected by the specified field
	*/
	final boolean anyRuleAffects(int fieldIx,
			AbstractMessageElement composite, BaseField[] changedValues)
	{
		int ruleCount = rules.size();

		for (int i = 0; i < ruleCount; i++)
		{
			SyntaxRule rule = (SyntaxRule)rules.get(i);

			// check if this rule is affected by this field
			if (rule.isAffectedBy(fieldIx, composite, changedValues))
			{
				return true;
			}
		}

		return false;
	}
}
