package unnamed;

public interface ClassNameHolder {

	public final String className = ClassNameHolder.class.getName();
	
}
