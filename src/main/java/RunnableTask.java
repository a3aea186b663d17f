/*
 * Adapts a Runnable to a TimerTask; setTask must be called before it runs.
 */
import java.util.TimerTask;

public class RunnableTask extends TimerTask { 
    Runnable task;

    public void run() { 
        task.run();
    }
    
    public void setTask(Runnable task) { 
        this.task = task;
    }
}
