package dorvivel.com.dorvivel;

public class HeadlessSmsSendService {}
