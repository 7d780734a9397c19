/*
 * Stand-in for the microcontroller's program: globals that change in a loop, read live by GDB in
 * non-stop mode. Built with gcc -g -O0.
 */
#include <unistd.h>

struct point {
	int x;
	int y;
};

volatile unsigned int counter;
struct point pos;
struct point *ppos = &pos;
int samples[250];

int main(void)
{
	for (;;) {
		counter++;
		pos.x = counter % 100;
		pos.y = counter / 100;
		samples[counter % 250] = counter;
		usleep(100000);
	}
	return 0;
}
