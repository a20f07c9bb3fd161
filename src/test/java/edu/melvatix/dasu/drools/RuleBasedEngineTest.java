package edu.melvatix.dasu.drools;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.drools.KnowledgeBaseFactory;
import org.junit.jupiter.api.Test;

/**
 * The engine's facts: what is added reaches the session, also right after start and after a retract.
 */
public class RuleBasedEngineTest {

	/** An engine over an empty rule base. */
	static class Engine extends RuleBasedEngine {
		Engine() {
			super("RuleBasedEngineTest");
		}

		@Override
		public boolean loadRules() {
			kbase = KnowledgeBaseFactory.newKnowledgeBase();
			ksession = kbase.newStatefulKnowledgeSession();
			return true;
		}
	}

	@Test
	void factsAddedAfterStartAndAfterARetractReachTheSession() throws Exception {
		Engine engine = new Engine();
		FactFireAction fact = new FactFireAction("test", "run");
		engine.start();
		try {
			engine.addFact(fact);
			assertNotNull(engine.ksession.getFactHandle(fact));
			engine.retractFact(fact);
			engine.addFact(fact);
			assertNotNull(engine.ksession.getFactHandle(fact));
		} finally {
			engine.stopEngine();
			engine.join(10000);
		}
	}
}
