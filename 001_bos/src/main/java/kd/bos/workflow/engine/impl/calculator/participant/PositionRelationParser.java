package kd.bos.workflow.engine.impl.calculator.participant;

/**
 * The participant parser of position relations (superiors of a position along a report type); the
 * position lookups it rests on are written to the log under its name.
 */
public class PositionRelationParser {
}
