package kd.bos.workflow.engine.impl.calculator;

/**
 * Works out the users of a node's participant model; a behaviour hands it to the participant
 * handling of its node. Working them out from the model is not part of this build.
 */
public class ParticipantCalculator {
}
