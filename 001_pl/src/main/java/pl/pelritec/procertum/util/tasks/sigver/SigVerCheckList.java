package pl.pelritec.procertum.util.tasks.sigver;

import java.util.EnumMap;
import java.util.Map;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;

/** Lista zadań weryfikacji podpisu wraz z ich stanem. */
public class SigVerCheckList {

    private final Map<SigVerTask, Status> tasks = new EnumMap<>(SigVerTask.class);

    public void putTask(SigVerTask task, Status status) {
        tasks.put(task, status);
    }

    /** Rejestruje zadania ze stanem {@link Status#TODO}. */
    public void putTasks(SigVerTask[] newTasks) {
        for (SigVerTask task : newTasks) {
            tasks.put(task, Status.TODO);
        }
    }

    /**
     * Sprawdza, czy każde z zadań ma wymagany stan (zadanie niezarejestrowane go nie ma).
     *
     * @throws TaskStatusRequirementException dla pierwszego zadania bez wymaganego stanu
     */
    public void require(Status status, SigVerTask[] required) throws TaskStatusRequirementException {
        for (SigVerTask task : required) {
            Status actual = tasks.get(task);
            if (actual != status) {
                throw new TaskStatusRequirementException(PKIErrorCode.TASK_STATUS_REQUIREMENT_NOT_MET,
                        task.name(), String.valueOf(actual), status.name());
            }
        }
    }
}
